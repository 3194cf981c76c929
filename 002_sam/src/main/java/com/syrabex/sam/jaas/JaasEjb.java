/*
 * Declares calls keyed by user name that fetch roles, a principal and a password, plus a
 * post-login call that takes a session id.
 */
package com.syrabex.sam.jaas;

public interface JaasEjb {

    public void postLogin(String sessionId);

    public EvasionGroup getAllRoles(String userName);

    public EvasionPrincipal getEvasionPrincipal(String userName);

    public String getPassword(String userName);
}

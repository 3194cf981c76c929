/*
 * Per-user operations the EJB login module calls for the stored password, principal, roles group
 * and postLogin.
 */
package com.syrabex.sam.ejb;

import com.syrabex.sam.jaas.EvasionGroup;
import com.syrabex.sam.jaas.EvasionPrincipal;

public interface JaasEjb {

    void postLogin(String userName);

    EvasionGroup getAllRoles(String userName);

    EvasionPrincipal getEvasionPrincipal(String userName);
    String getPassword(String userName);
}

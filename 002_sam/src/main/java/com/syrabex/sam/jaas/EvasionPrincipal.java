package com.syrabex.sam.jaas;

import java.io.Serializable;
import java.security.Principal;
import java.util.Date;
import java.util.Objects;

/**
 * A user (or a role) of the evasion authentication. Two principals with the same name are equal,
 * so that logout can remove the user principal by its name.
 */
public class EvasionPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private Date lastLogin;

    public EvasionPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EvasionPrincipal && Objects.equals(name, ((EvasionPrincipal) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

package com.syrabex.sam.jaas;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named group of principals, such as the "Roles" group that holds the roles of a user.
 */
public class EvasionGroup implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Set<Principal> members = new LinkedHashSet<>();

    public EvasionGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean addMember(Principal user) {
        return members.add(user);
    }

    public Enumeration<Principal> members() {
        return Collections.enumeration(members);
    }

    @Override
    public String toString() {
        return name + members;
    }
}

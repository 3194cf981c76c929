/*
 * Company entity with a name and a nullable Byte logo; JPA uses the protected empty constructor
 * and callers the public one, which also sets the inherited email.
 */
package com.syrabex.entity;

import javax.persistence.Entity;

@Entity
public class Corporation extends Person {

    private static final long serialVersionUID = 1L;

    private String nom;

    private Byte logo;

    protected Corporation() {
    }

    public Corporation(String email, String nom, Byte logo) {
        setEmail(email);
        this.nom = nom;
        this.logo = logo;
    }
}

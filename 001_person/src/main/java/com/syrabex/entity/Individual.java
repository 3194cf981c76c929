/*
 * Individual entity that adds titre, nom, prenom and anniversaire to Person's id and email; the
 * public constructor fills them all, and the setters change them in place.
 */
package com.syrabex.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Individual extends Person {

    private static final long serialVersionUID = 1L;

    /**
     * Saved as the constant's name (the test reads back "MME"), so reordering Civilite leaves
     * saved rows valid, but renaming a constant does not.
     */
    @Enumerated(EnumType.STRING)
    private Civilite titre;

    private String nom;

    private String prenom;

    @Temporal(TemporalType.DATE)
    private Date anniversaire;

    protected Individual() {
    }

    public Individual(String email, Civilite titre, String nom, String prenom, Date anniversaire) {
        setEmail(email);
        this.titre = titre;
        this.nom = nom;
        this.prenom = prenom;
        this.anniversaire = anniversaire;
    }

    public void setTitre(Civilite titre) {
        this.titre = titre;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public void setAnniversaire(Date anniversaire) {
        this.anniversaire = anniversaire;
    }
}

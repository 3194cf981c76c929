/*
 * Stores individual and corporate persons through the JPA EntityManager passed to the constructor.
 * New entities go through createPerson, which persists them, while an existing individual is
 * loaded by id, has every field overwritten, and is merged.
 */
package com.syrabex.plugin.person;

import com.syrabex.entity.Civilite;
import com.syrabex.entity.Corporation;
import com.syrabex.entity.Individual;
import com.syrabex.entity.Person;

import java.util.Date;

import javax.persistence.EntityManager;

public class PersonEJB {

    private EntityManager em;

    public PersonEJB(EntityManager em) {
        this.em = em;
    }

    /**
     * A null id creates a new individual; any other id updates that row with all given values.
     */
    public Long saveIndividual(Long id, Civilite civ, String nom, String prenom, Date naissance, String email) {
        Individual indiv;
        if (id == null) {
            indiv = new Individual(email, civ, nom, prenom, naissance);
            createPerson(indiv);
        } else {
            // find returns null for an unknown id, so the setter below then throws
            // NullPointerException.
            indiv = em.find(Individual.class, id);
            indiv.setTitre(civ);
            indiv.setNom(nom);
            indiv.setPrenom(prenom);
            indiv.setAnniversaire(naissance);
            indiv.setEmail(email);
            // The id is read from the instance that merge returns.
            indiv = em.merge(indiv);
        }
        return indiv.getId();
    }
    
    public void saveCorporation(String nom, Byte logo, String email) {
        createPerson(new Corporation(email, nom, logo));
    }

    /**
     * Returns the same instance it was given, now managed by the EntityManager.
     */
    public Person createPerson(Person p) {
        em.persist(p);
        return p;
    }

}

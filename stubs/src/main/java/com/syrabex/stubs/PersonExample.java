package com.syrabex.stubs;

import com.syrabex.entity.Civilite;
import com.syrabex.plugin.person.PersonEJB;

import java.sql.Date;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Stand-in for the EJB container of PersonEJB: an EntityManager on the persistence unit "person"
 * over the H2 file database target/person, and one transaction around one call.
 */
public final class PersonExample {

    static final String URL = "jdbc:h2:file:./target/person";
    private static final String USAGE = "usage: PersonExample create CIVILITE NOM PRENOM YYYY-MM-DD EMAIL"
            + " | update ID CIVILITE NOM PRENOM YYYY-MM-DD EMAIL | corporation NOM LOGO EMAIL";

    private PersonExample() {
    }

    public static void main(String[] args) {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("person", Map.of(
                "javax.persistence.jdbc.driver", "org.h2.Driver",
                "javax.persistence.jdbc.url", URL,
                "eclipselink.logging.level", "OFF"));
        EntityManager em = emf.createEntityManager();
        try {
            // No container manages the transaction here: the caller begins one resource-local
            // transaction and commits it around the single PersonEJB call, on an EntityManager
            // built from the properties above instead of injected.
            em.getTransaction().begin();
            Object result = call(new PersonEJB(em), args);
            em.getTransaction().commit();
            System.out.println(result);
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            System.out.println(USAGE);
            System.exit(2);
        } finally {
            em.close();
            emf.close();
        }
    }

    private static Object call(PersonEJB ejb, String[] args) {
        switch (args.length == 0 ? "" : args[0]) {
            case "create":
                return ejb.saveIndividual(null, Civilite.valueOf(args[1]), args[2], args[3], Date.valueOf(args[4]), args[5]);
            case "update":
                return ejb.saveIndividual(Long.valueOf(args[1]), Civilite.valueOf(args[2]), args[3], args[4],
                        Date.valueOf(args[5]), args[6]);
            case "corporation":
                ejb.saveCorporation(args[1], Byte.valueOf(args[2]), args[3]);
                return "saved";
            default:
                throw new IllegalArgumentException(args.length == 0 ? "" : args[0]);
        }
    }
}

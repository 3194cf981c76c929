/*
 * Checks PersonEJB against an in-memory H2 database through the persistence unit "person". Each
 * plugin call goes through call(), which hands it a new EntityManager inside its own committed
 * transaction. row() then reads the result back with native SQL on another EntityManager, so the
 * asserts see what reached the PERSON table rather than cached entities. Individuals and
 * corporations share that table and are told apart by its DTYPE column.
 */
package com.syrabex.plugin.person;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.syrabex.entity.Civilite;

import java.sql.Date;
import java.util.Map;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersonEJBTest {

    private static EntityManagerFactory emf;

    @BeforeAll
    static void open() {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database until the JVM ends; without it the
        // data would vanish when the last EntityManager closes, between a save and its check.
        emf = Persistence.createEntityManagerFactory("person", Map.of(
                "javax.persistence.jdbc.driver", "org.h2.Driver",
                "javax.persistence.jdbc.url", "jdbc:h2:mem:person;DB_CLOSE_DELAY=-1"));
    }

    @AfterAll
    static void close() {
        emf.close();
    }

    /** Runs one call of the plugin in its own transaction, as the container does. */
    private static <T> T call(Function<PersonEJB, T> job) {
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            // A job that throws skips the commit, and the finally still closes the EntityManager.
            T result = job.apply(new PersonEJB(em));
            em.getTransaction().commit();
            return result;
        } finally {
            em.close();
        }
    }

    private static Object[] row(String sql, Object key) {
        EntityManager em = emf.createEntityManager();
        try {
            // getSingleResult throws if no row or several rows match, which fails the test.
            return (Object[]) em.createNativeQuery(sql).setParameter(1, key).getSingleResult();
        } finally {
            em.close();
        }
    }

    private static Object[] individual(Long id) {
        return row("SELECT TITRE, NOM, PRENOM, ANNIVERSAIRE, EMAIL FROM PERSON WHERE ID = ?", id);
    }

    @Test
    void createsThenUpdatesAnIndividual() {
        Long id = call(ejb -> ejb.saveIndividual(null, Civilite.MME, "Durand", "Anne",
                Date.valueOf("1980-05-17"), "anne@example.org"));
        assertNotNull(id);
        assertArrayEquals(new Object[]{"MME", "Durand", "Anne", Date.valueOf("1980-05-17"), "anne@example.org"},
                individual(id));

        // Passing the saved id updates that row in place: the nulls overwrite prenom and
        // anniversaire, and the same id is returned.
        Long same = call(ejb -> ejb.saveIndividual(id, Civilite.M, "Martin", null, null, "paul@example.org"));
        assertEquals(id, same);
        assertArrayEquals(new Object[]{"M", "Martin", null, null, "paul@example.org"}, individual(id));
    }

    @Test
    void savesACorporation() {
        call(ejb -> {
            ejb.saveCorporation("Acme", (byte) 7, "contact@acme.example");
            return null;
        });
        assertArrayEquals(new Object[]{"Acme", 7, "contact@acme.example"},
                row("SELECT NOM, LOGO, EMAIL FROM PERSON WHERE DTYPE = 'Corporation' AND NOM = ?", "Acme"));
    }
}

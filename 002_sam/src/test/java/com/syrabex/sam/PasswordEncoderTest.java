/*
 * Pins encodePassword(salt, password) to a lowercase SHA-1 hex digest, which a null or empty salt
 * leaves as the digest of the password alone, and which is refused with IllegalArgumentException
 * when the salt holds a brace.
 */
package com.syrabex.sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PasswordEncoderTest {

    @Test
    void encodesSha1HexOfPasswordAndSalt() {
        assertEquals("c1fd38dee1676aa050b190e71c36d772aef9fd0c", PasswordEncoder.encodePassword("alice", "secret"));
    }

    @Test
    void aNullOrEmptySaltEncodesTheBarePassword() {
        // SHA-1 of "secret"
        assertEquals("e53e230f35ee1f058832fec639bce320e95a6ebf", PasswordEncoder.encodePassword(null, "secret"));
        assertEquals("e53e230f35ee1f058832fec639bce320e95a6ebf", PasswordEncoder.encodePassword("", "secret"));
    }

    @Test
    void refusesBracesInTheSalt() {
        // Each brace is checked on its own: one without its partner is enough to refuse the salt.
        assertThrows(IllegalArgumentException.class, () -> PasswordEncoder.encodePassword("a{b", "secret"));
        assertThrows(IllegalArgumentException.class, () -> PasswordEncoder.encodePassword("a}b", "secret"));
    }
}

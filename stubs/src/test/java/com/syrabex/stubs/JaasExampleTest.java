package com.syrabex.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrabex.sam.jaas.EvasionGroup;
import com.syrabex.sam.jaas.EvasionPrincipal;

import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

/** EvasionLoginModule through JAAS with jaas.config. */
class JaasExampleTest {

    @Test
    void goodLoginGivesTheUserAndTheRoles() throws Exception {
        Subject subject = JaasExample.login("alice", "secret");
        assertEquals(List.of(new EvasionPrincipal("alice")), List.copyOf(subject.getPrincipals(EvasionPrincipal.class)));
        EvasionGroup roles = subject.getPrincipals(EvasionGroup.class).iterator().next();
        assertEquals("Roles", roles.getName());
        assertEquals(List.of("admin", "user"), Collections.list(roles.members()).stream()
                .map(Principal::getName).sorted().collect(Collectors.toList()));
    }

    @Test
    void refusedLoginsThrow() {
        assertThrows(LoginException.class, () -> JaasExample.login("alice", "wrong"));
        assertThrows(LoginException.class, () -> JaasExample.login("nobody", "secret"));
        assertThrows(LoginException.class, () -> JaasExample.login("alice", ""));
    }
}

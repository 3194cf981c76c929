package com.syrabex.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrabex.sam.jaas.EvasionGroup;
import com.syrabex.sam.jaas.EvasionLoginModule;
import com.syrabex.sam.jaas.EvasionPrincipal;

import java.security.Principal;
import java.security.URIParameter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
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

    /** The options of the evasion entry of jaas.config; a first login binds its DataSource. */
    private static Map<String, Object> options() throws Exception {
        JaasExample.login("alice", "secret");
        return new HashMap<>(Configuration.getInstance("JavaLoginConfig",
                new URIParameter(JaasExample.class.getResource("/jaas.config").toURI()))
                .getAppConfigurationEntry(JaasExample.ENTRY)[0].getOptions());
    }

    /** An EvasionLoginModule on that subject, initialized as a LoginContext does. */
    private static EvasionLoginModule module(Subject subject, String user, String password,
            Map<String, ?> options) {
        EvasionLoginModule module = new EvasionLoginModule();
        // A LoginContext hands each module of its stack the same shared state map. This helper
        // passes a fresh empty map, and its handler assumes the name callback comes first and the
        // password callback second.
        module.initialize(subject, callbacks -> {
            ((NameCallback) callbacks[0]).setName(user);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        }, new HashMap<>(), options);
        return module;
    }

    @Test
    void commitAfterARefusedLoginAddsNothing() throws Exception {
        // a LoginContext commits every module when another one of its stack succeeded
        Subject subject = new Subject();
        EvasionLoginModule module = module(subject, "alice", "wrong", options());
        assertThrows(LoginException.class, module::login);
        module.commit();
        assertTrue(subject.getPrincipals().isEmpty());
    }

    @Test
    void roleRequestPlaceholdersAndLogout() throws Exception {
        Map<String, Object> options = options();
        options.put("role-request", "SELECT r.ROLE_NAME FROM USER_ROLE r, #user_table u"
                + " WHERE r.USER_ID = u.USER_ID AND u.#user_name_column = ?");
        Subject subject = new Subject();
        EvasionLoginModule module = module(subject, "bob", "hunter2", options);
        module.login();
        module.commit();
        assertEquals("Roles[user]", subject.getPrincipals(EvasionGroup.class).iterator().next().toString());
        module.logout();
        assertTrue(subject.getPrincipals().isEmpty());
    }
}

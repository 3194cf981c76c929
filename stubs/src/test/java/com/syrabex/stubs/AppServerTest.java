package com.syrabex.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrabex.sam.Config;
import com.syrabex.sam.SAM;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The form login of SAM over HTTP, in the application server stand-in. */
class AppServerTest {

    private static Tomcat tomcat;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        tomcat = AppServer.start(0);
        base = "http://localhost:" + tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /** A browser: its own cookies, no redirects followed. */
    private static final class Browser {
        final CookieManager cookies = new CookieManager();
        final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

        HttpResponse<String> get(String path) throws Exception {
            return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        HttpResponse<String> login(String user, String password, String... more) throws Exception {
            // Unlike a browser, which URL-encodes every form field, user and password go into the
            // body as they are; only the values of the extra pairs are encoded.
            StringBuilder form = new StringBuilder("j_username=" + user + "&j_password=" + password);
            for (int i = 0; i < more.length; i += 2) {
                form.append('&').append(more[i]).append('=').append(URLEncoder.encode(more[i + 1], StandardCharsets.UTF_8));
            }
            return http.send(HttpRequest.newBuilder(URI.create(base + "/app/j_security_check"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        String sessionId() {
            return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID"))
                    .map(HttpCookie::getValue).findFirst().orElse(null);
        }

        void assertAskedToLogIn() throws Exception {
            HttpResponse<String> page = get("/app/protected");
            assertEquals(307, page.statusCode());
            assertTrue(location(page).startsWith("/app/login"), location(page));
        }
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    @Test
    void protectedPageWithoutLoginRedirectsToTheLoginPage() throws Exception {
        new Browser().assertAskedToLogIn();
    }

    @Test
    void openPageNeedsNoLogin() throws Exception {
        HttpResponse<String> page = new Browser().get("/app/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Open to all"));
    }

    @Test
    void refusedLoginsShowTheLoginPageAndLeaveLaterLoginsWorking() throws Exception {
        Browser browser = new Browser();
        for (String[] refused : new String[][]{{"alice", "wrong"}, {"nobody", "secret"}, {"alice", ""}}) {
            HttpResponse<String> page = browser.login(refused[0], refused[1]);
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("j_security_check"), page.body());
            browser.assertAskedToLogIn();
        }
        assertEquals(302, browser.login("alice", "secret").statusCode());
        assertEquals("Caller: alice admin user", browser.get("/app/protected").body().trim());
    }

    @Test
    void eachUserLogsInAsThemself() throws Exception {
        Browser alice = new Browser();
        alice.get("/app/");
        String before = alice.sessionId();
        HttpResponse<String> login = alice.login("alice", "secret");
        assertEquals(302, login.statusCode());
        assertTrue(location(login).startsWith("/app/"), location(login));
        assertNotEquals(before, alice.sessionId());
        assertEquals("Caller: alice admin user", alice.get("/app/protected").body().trim());

        Browser bob = new Browser();
        login = bob.login("bob", "hunter2", "j_backward", "/app/protected");
        assertTrue(location(login).startsWith("/app/protected"), location(login));
        assertEquals("Caller: bob user", bob.get("/app/protected").body().trim());
        assertEquals("Caller: alice admin user", alice.get("/app/protected").body().trim());

        login = new Browser().login("bob", "hunter2", "j_backward", "https://example.org/");
        assertTrue(location(login).startsWith("/app/"), location(login));
    }

    @Test
    void concurrentLoginsEachGetTheirOwnUser() throws Exception {
        new Browser().login("bob", "hunter2");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<String>> callers = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                String[] user = i % 2 == 0 ? new String[]{"alice", "secret"} : new String[]{"bob", "hunter2"};
                callers.add(pool.submit(() -> {
                    Browser browser = new Browser();
                    browser.login(user[0], user[1]);
                    return browser.get("/app/protected").body().trim();
                }));
            }
            for (int i = 0; i < callers.size(); i++) {
                assertEquals(i % 2 == 0 ? "Caller: alice admin user" : "Caller: bob user", callers.get(i).get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void loginAfterADayStoresTheLastLoginInATransaction() throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:" + AppServer.USERS_DB)) {
            Timestamp monthAgo = Timestamp.valueOf(LocalDateTime.now().minusMonths(1));
            try (PreparedStatement ps = db.prepareStatement("UPDATE USERS SET LAST_LOGIN = ? WHERE USER_NAME = ?")) {
                ps.setTimestamp(1, monthAgo);
                ps.setString(2, "bob");
                ps.executeUpdate();
            }
            Timestamp aliceBefore = lastLogin(db, "alice");
            assertEquals(302, new Browser().login("bob", "hunter2").statusCode());
            assertEquals(302, new Browser().login("alice", "secret").statusCode());
            assertTrue(lastLogin(db, "bob").after(Timestamp.valueOf(LocalDateTime.now().minusMinutes(1))));
            assertEquals(aliceBefore, lastLogin(db, "alice"));
        }
    }

    private static Timestamp lastLogin(Connection db, String user) throws Exception {
        try (PreparedStatement ps = db.prepareStatement("SELECT LAST_LOGIN FROM USERS WHERE USER_NAME = ?")) {
            ps.setString(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getTimestamp(1);
            }
        }
    }

    @Test
    void logoutUriEndsTheSession() throws Exception {
        Browser browser = new Browser();
        browser.login("alice", "secret");
        HttpResponse<String> logout = browser.get("/app/j_security_logout");
        assertEquals(307, logout.statusCode());
        assertEquals("/app/", location(logout));
        browser.assertAskedToLogIn();
    }

    @Test
    void logoutOfTheLoginModuleRemovesTheUserAndTheRoles() throws Exception {
        Config config = new Config();
        config.setJndi(AppServer.EJB_JNDI);
        config.setProviderUrl("iiop://localhost:3700");
        LoginContext lc = new LoginContext(SAM.class.getName(), null, callbacks -> {
            ((NameCallback) callbacks[0]).setName("alice");
            ((PasswordCallback) callbacks[1]).setPassword("secret".toCharArray());
        }, config);
        lc.login();
        assertEquals(2, lc.getSubject().getPrincipals().size());
        lc.logout();
        assertTrue(lc.getSubject().getPrincipals().isEmpty());
    }

    @Test
    void containerLogoutCleansTheSubject() throws Exception {
        Browser browser = new Browser();
        browser.login("alice", "secret");
        assertEquals("Caller: alice admin user", browser.get("/app/protected").body().trim());
        assertTrue(browser.get("/app/logout").body().contains("Logged out"));
        browser.assertAskedToLogIn();
    }
}

package com.syrabex.stubs;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.URIParameter;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Stand-in for the application server's part in a plain JAAS login with EvasionLoginModule: binds
 * an H2 DataSource on the users of users.sql in JNDI under the module's datasource-jndi option, and
 * runs a LoginContext on the login configuration file jaas.config.
 * Usage: JaasExample USER PASSWORD
 */
public final class JaasExample {

    static final String ENTRY = "evasion";
    private static Configuration config;

    private JaasExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("usage: JaasExample USER PASSWORD");
            System.exit(2);
        }
        try {
            for (Principal principal : login(args[0], args[1]).getPrincipals()) {
                System.out.println(principal);
            }
        } catch (LoginException ex) {
            System.out.println("Login failed: " + ex.getMessage());
            System.exit(1);
        }
    }

    /** Logs in through JAAS and returns the subject; a refused login throws LoginException. */
    public static synchronized Subject login(String user, String password) throws LoginException,
            NamingException, SQLException, URISyntaxException, NoSuchAlgorithmException {
        if (config == null) {
            config = Configuration.getInstance("JavaLoginConfig",
                    new URIParameter(JaasExample.class.getResource("/jaas.config").toURI()));
            String dsJndi = (String) config.getAppConfigurationEntry(ENTRY)[0].getOptions().get("datasource-jndi");
            new InitialContext().rebind(dsJndi, JaasEjbBean.usersDataSource("jaas"));
        }
        LoginContext lc = new LoginContext(ENTRY, null, callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }, config);
        lc.login();
        return lc.getSubject();
    }
}

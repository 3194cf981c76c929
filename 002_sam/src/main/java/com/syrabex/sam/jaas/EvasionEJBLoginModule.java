package com.syrabex.sam.jaas;

import com.syrabex.sam.PasswordEncoder;
import com.syrabex.sam.ejb.JNDIClient;
import com.syrabex.sam.ejb.JaasEjb;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class EvasionEJBLoginModule implements LoginModule {

        //----------------------------------------------------------------------------------
    //                                      ATTRIBUTES
    //----------------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(EvasionEJBLoginModule.class.getName());
    private Subject subject;
    private String username = null;
    private String password = null;
    private CallbackHandler callbackHandler;
    private boolean success = true;
    // The roles group that commit added, removed again by logout
    private EvasionGroup roles = null;
    // EJB Client
    private JaasEjb loginEJB = null;
    JNDIClient ejbClient = null;

    //----------------------------------------------------------------------------------
    //                                      METHODS
    //----------------------------------------------------------------------------------
    /**
     * Initialize this  {@code Subject} instance and its data. The online
     * remote EJB url are gathered in this method
     *
     * @param subject The subject param that receive the principals
     * @param callbackHandler The callbackHandler used to retrieve the password
     * and username
     * @param sharedState The shareState used to collect data between login
     * modules
     * @param options The login module options gather directly from the
     * glassFish configuration file
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        LOGGER.info("Init Evasion Login Module");


        String jndi = (String) options.get("EJB-jndi");
        String providerUrl = (String) options.get("provider-url");
        LOGGER.info("------- Properties ------------------");

        // Missing values are only logged, and initialization goes on with nulls.
        completePropertiesAndLog("EJB-jndi", jndi);
        completePropertiesAndLog("provider-url", providerUrl);

        ejbClient = new JNDIClient(providerUrl);
        // This is null when the lookup fails, and login then throws NullPointerException on
        // loginEJB. An object bound under jndi that is not a JaasEjb throws ClassCastException
        // here.
        loginEJB = (JaasEjb) ejbClient.lookup(jndi);
    }



    private void completePropertiesAndLog(String propertyName, String propertyValue) {

        LOGGER.log(Level.INFO, "{0} : {1}", new Object[]{propertyName, propertyValue});
        if (propertyValue == null || propertyValue.equals("")) {
            LOGGER.log(Level.SEVERE, "{0} can not be null", propertyName);
        }
    }

    //----------------------------------------------------------------------------------
    //            Methods specified by {@code javax.security.auth.spi.LoginModule}
    //----------------------------------------------------------------------------------
    @Override
    public boolean login() throws LoginException {

        LOGGER.info("Start Login");
        // Sets username and the encoded password, which getPassword and the comparison below rely
        // on.
        traitementPWD();
        String dbPassword = loginEJB.getPassword(username);
        // The stored value must be exactly what PasswordEncoder produces for this user name and
        // password. A null stored value is treated as an unknown user.
        if (dbPassword == null || !dbPassword.equals(password)) {
            throw new LoginException("Bad username or password  for username=" + username);
        } else {
            LOGGER.fine("Login succes");
            return true;
        }
    }

    /**
     * Retrieves and treats the username and password gathered from the
     * authentication form
     *
     * @return true if everything worked fine.
     * @throws LoginException If an error occured while retrieving
     * the username and password
     */
    private boolean traitementPWD() throws LoginException {
        try {

            NameCallback nc = new NameCallback("UsrName");
            PasswordCallback pc = new PasswordCallback("Passwd", false);
            callbackHandler.handle(new Callback[]{nc, pc});
            username = nc.getName();
            char[] passwordChars = pc.getPassword();

            if (passwordChars != null) {
                password = new String(passwordChars);
            }
            // A LoginException thrown here is caught below and becomes the cause of the generic
            // one.
            if (password == null || password.isEmpty() || username == null || username.isEmpty()) {
                LOGGER.severe("User or password are null");
                throw new LoginException("Login Failed for user " + username + "!!!");
            }
            password = PasswordEncoder.encodePassword(username, password);
            pc.clearPassword();
        } catch (Exception ex) {
            // Nothing resets success, so after a failure commit adds no principals for this
            // instance.
            success = false;
            LoginException le = new LoginException("Login Failed!!!");
            LOGGER.log(Level.SEVERE, "Login Failed with username: {0} and password: xxxxxx", username);
            le.initCause(ex);
            throw le;
        }
        LOGGER.log(Level.FINE, "Login with username: {0} and password: xxxxxxxxx", username);
        return true;
    }

    /**
     * This method is called if the LoginContext's overall authentication
     * succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
     * LoginModules succeeded).
     *
     * @return True if this LoginModule succeeded or false if not
     * @throws LoginException
     */
    @Override
    public boolean commit() throws LoginException {
        // This lookup runs before the user check, so it happens even when nothing is committed. A
        // null result throws a NullPointerException at tx.begin, and none of the catches below
        // handle it.
        UserTransaction tx = ejbClient.getTransaction();
        LOGGER.fine("Commit");
        if (username != null && success) {
            EvasionPrincipal principal = loginEJB.getEvasionPrincipal(username);
            // The user and the roles are added as separate principals; logout and abort remove both.
            subject.getPrincipals().add(principal);
            roles = loginEJB.getAllRoles(username);
            subject.getPrincipals().add(roles);
           // 86400000 ms is 24 × 60 × 60 × 1000, one day, so postLogin runs only when the last
           // login is more than a day old. getLastLogin must not be null here.
           if ((new Date().getTime() - principal.getLastLogin().getTime()) > 86400000L) {// une journée
                // Transaction failures are only logged. Commit still returns true, so the login
                // stands without the postLogin update.
                try {
                    tx.begin();
                    try {
                        loginEJB.postLogin(username);
                        tx.commit();
                    } finally {
                        // a transaction that postLogin or commit left open is rolled back
                        if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                            tx.rollback();
                        }
                    }
                } catch (RollbackException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                } catch (HeuristicMixedException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                } catch (HeuristicRollbackException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                } catch (SecurityException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                } catch (IllegalStateException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                } catch (NotSupportedException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                } catch (SystemException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        // removes the principals that commit may have added
        logout();
        username = null;
        password = null;
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        // Removes the user principal, matched by an EvasionPrincipal built from the name, and the
        // roles group that commit added.
        subject.getPrincipals().remove(new EvasionPrincipal(username));
        if (roles != null) {
            subject.getPrincipals().remove(roles);
            roles = null;
        }
        username = null;
        password = null;
        return true;
    }
}

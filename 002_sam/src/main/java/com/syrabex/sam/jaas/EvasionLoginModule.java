package com.syrabex.sam.jaas;

import com.syrabex.sam.PasswordEncoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.sql.DataSource;

/**
 *
 * <p> This LoginModule may be used to enable JDBC based user
 * authentication.</p>
 * <p> First, You should embed JDBC module inside Login modules stack and
 * configure it too. Example:</p> <code>evasionEJBConfiguration
 * {<br/>
 * com.syrabex.sam.jaas.EvasionEJBLoginModule required
 * <br/>
 * <br/> com.syrabex.sam.jaas.EvasionLoginModule optional
 * <br/>
 * user-table="USER_TABLE" <br/>
 * user-name-column="USER_NAME" <br/>
 * password-column="PASSWORD" <br/>
 * active-column="ACTIVE" <br/>
 * block-column="BLOCKED" <br/>
 * last-login-column="LAST_LOGIN" <br/>
 * datasource-jndi="DATASOURCE_JNDI" <br/>
 * role-request="ROLE_REQUEST"; <br/>
 * }; </code>
 * <p> This login module support following parameters: </p>
 *
 * <ul>
 * <li>datasource-jndi (required) - The global datasource name in JNDI that
 * you configured in your application server (e.g: java:comp/env/resources/UserDS).</li>
 *
 * <li> user-table (required) - The name of the table on which the user
 * name sits. Example of possible values: <code>APP_USER</code>, <code>APS_USERS</code>,
 * <code>USER_</code></li>
 *
 * <li> user-name-column (required) - The name of the table column that holds
 * the user name value. Example of possible values: <code>name</code>, <code>user_name</code>,
 * <code>nm</code></li>
 *
 * <li> password-column (required) - The name of the table column that holds
 * the user password value. Example of possible values: <code>pwd</code>,
 * <code>mot_de_passe</code>, <code>password</code></li>
 *
 * <li> role-request (required) - The sql request that receive all the group or
 * role associate to a user.
 * Example of possible values: <code>
 * "select r.ROLE_NAME from USER_ROLE r , &#35;user_table u where  r.USER_ID=u.USER_ID and u.&#35;user_name_column=?"
 * </code>
 *
 * <li>digest-algorithm (optional) - The algorithm used to encrypt the password.
 * Default value is :sha+salt</li>
 *
 * <li> active-column (optional) - Name of the boolean database column used
 * to check if user is active or not. Example: <code>active</code>, <code>ACTIVE</code>
 *
 * <li> block-column (optional) - Name of the boolean database column used
 * to check if user is blocked or not. Example: <code>blocked</code>, <code>locked</code>
 *
 * <li> last-login-column (optional) - Name of the date column in the database
 * used to check last login date
 *
 * </ul>
 */
public class EvasionLoginModule implements LoginModule {

    //----------------------------------------------------------------------------------
    //                                        CONSTANTES / STATIC ATTRIBUTES
    //----------------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(EvasionLoginModule.class.getName());
    /**
     * User's data source in the database.
     */
    private static final String PARAM_DATASOURCE_JNDI = "datasource-jndi";
    /**
     * User's password crypt algorithm.
     */
    private static final String PARAM_DIGEST_ALGORITHM = "digest-algorithm";
    /**
     * default password crypt algorithm.
     */
    private static final String DEFAULT_DIGEST_ALGORITHM = "sha+salt";
    /**
     * User's table in the database.
     */
    private static final String PARAM_USER_TABLE = "user-table";
    /**
     * User's name column in the database.
     */
    private static final String PARAM_USER_NAME_COLUMN = "user-name-column";
    /**
     * User's password column in the database.
     */
    private static final String PARAM_PASSWORD_COLUMN = "password-column";
    /**
     * User's active column in the database.
     */
    private static final String PARAM_ACTIVE_COLUMN = "active-column";
    /**
     * User's block column in the database.
     */
    private static final String PARAM_BLOCK_COLUMN = "block-column";
    /**
     * User's last login date in the database.
     */
    private static final String PARAM_LAST_LOGIN_COLUMN = "last-login-column";
    /**
     * User's role or profile request to the database.
     */
    private static final String PARAM_ROLE_REQUEST = "role-request";
    /**
     * Blank SQL value used as default for the optional columns.
     */
    private static final String BLANK_VALUE_SQL = "\"\"";
    //----------------------------------------------------------------------------------
    //                                      Attributs
    //----------------------------------------------------------------------------------
    /**
     * The query use to retrieve the user password.
     */
    private StringBuilder userQuery = new StringBuilder();
    /**
     * The query use to retrieve the user role and groups.
     */
    private StringBuilder roleQuery = new StringBuilder();
    /**
     * The subject param that receive the principals.
     */
    private Subject subject;
    /**
     * The user's username.
     */
    private String username = null;
    /**
     * The user's password.
     */
    private String password = null;
    /**
     * The user last login date.
     */
    private Date lastLogin = null;
    // Rest of the attributes
    private CallbackHandler callbackHandler;
    private boolean success = true;
    private DataSource ds = null;
    private Connection con = null;
    private PreparedStatement pr = null;
    /**
     * The "Roles" group that commit added, removed again by logout.
     */
    private EvasionGroup roles = null;

    //----------------------------------------------------------------------------------
    //                                      METHODS
    //----------------------------------------------------------------------------------
    /**
     * Initialize this {@code Subject} and its data. The login info are gather
     * in this method.
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        LOGGER.info("Init Evasion Login Module");

        String dsJndi = (String) options.get(PARAM_DATASOURCE_JNDI);
        String userTable = (String) options.get(PARAM_USER_TABLE);
        String userNameColumn = (String) options.get(PARAM_USER_NAME_COLUMN);
        String passwordColumn = (String) options.get(PARAM_PASSWORD_COLUMN);
        String activeColumn = (String) options.get(PARAM_ACTIVE_COLUMN);
        String blockColumn = (String) options.get(PARAM_BLOCK_COLUMN);
        String lastLoginColumn = (String) options.get(PARAM_LAST_LOGIN_COLUMN);
        String roleRequest = (String) options.get(PARAM_ROLE_REQUEST);
        String digestAlgorithm = (String) options.get(PARAM_DIGEST_ALGORITHM);

        LOGGER.info("------- Properties ------------------");

        // Required options are only logged when missing, and initialization carries on with null.
        completePropertiesAndLog(PARAM_DATASOURCE_JNDI, dsJndi);
        completePropertiesAndLog(PARAM_USER_TABLE, userTable);
        completePropertiesAndLog(PARAM_USER_NAME_COLUMN, userNameColumn);
        completePropertiesAndLog(PARAM_PASSWORD_COLUMN, passwordColumn);
        completePropertiesAndLog(PARAM_ROLE_REQUEST, roleRequest);
        completePropertiesAndLogWithDefaultValue(PARAM_DIGEST_ALGORITHM, digestAlgorithm, DEFAULT_DIGEST_ALGORITHM);
        completePropertiesAndLogWithDefaultValue(PARAM_ACTIVE_COLUMN, activeColumn, BLANK_VALUE_SQL);
        completePropertiesAndLogWithDefaultValue(PARAM_BLOCK_COLUMN, blockColumn, BLANK_VALUE_SQL);
        completePropertiesAndLogWithDefaultValue(PARAM_LAST_LOGIN_COLUMN, lastLoginColumn, BLANK_VALUE_SQL);


        // The role request must hold exactly one "?", which commit binds to the user name;
        // #user_table and #user_name_column stand for the user-table and user-name-column options.
        roleQuery.append(roleRequest == null ? null
                : roleRequest.replace("#user_table", userTable).replace("#user_name_column", userNameColumn));
        // Columns are selected in a fixed order and read back by index in login: 1 is the
        // password, 4 is the last login. With the options in the class example this builds "SELECT
        // PASSWORD, ACTIVE, BLOCKED, LAST_LOGIN FROM USER_TABLE WHERE USER_NAME=", and login
        // appends the "?" for the user name.
        userQuery.append("SELECT ").append(passwordColumn).append(", ").
                append(activeColumn).append(", ").append(blockColumn).append(", ").
                append(lastLoginColumn).append(" FROM ").
                append(userTable).append(" WHERE ").append(userNameColumn).append("=");

        LOGGER.info("Login Module query : " + userQuery);
        try {
            // JndiClient always uses its own fixed provider URL. On failure ds stays null, and
            // login throws NullPointerException at getConnection.
            JndiClient client = new JndiClient();
            ds = (DataSource) client.lookup(dsJndi);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "erreur JNDI lookup ", ex);
        }
    }

    /**
     * Complete the properties values into the glassFish configuration file and
     * write the information in the log file
     *
     * @param propertyName The name of the property
     * @param propertyValue The glassFish configuration file property value
     */
    private void completePropertiesAndLog(String propertyName, String propertyValue) {

        LOGGER.info(propertyName + " : " + propertyValue);
        if (propertyValue == null || propertyValue.equals("")) {
            LOGGER.severe(propertyName + " can not be null");
        }
    }

    /**
     * Complete the properties values into the glassFish configuration file and
     * write the information in the log file.
     * set default value
     *
     * @param propertyName The name of the property
     * @param propertyValue The glassFish configuration property value
     * @param defaultValue The property default value
     */
    private void completePropertiesAndLogWithDefaultValue(String propertyName, String propertyValue, String defaultValue) {

        if (propertyValue == null || "".equals(propertyValue)) {
            propertyValue = defaultValue;
        }

        completePropertiesAndLog(propertyName, propertyValue);
    }

    //----------------------------------------------------------------------------------
    //            Methods specified by {@code javax.security.auth.spi.LoginModule}
    //----------------------------------------------------------------------------------
    /**
     * Retrieve the password from the user database and test it with the
     * encrypted password
     *
     * @return True if this LoginModule succeeded
     * @throws LoginException
     */
    @Override
    public boolean login() throws LoginException {

        LOGGER.info("Start Login");
        // Set again below once this attempt succeeds, so commit adds principals only then.
        success = false;
        // Fills username and the encoded password used by the query and comparison below. It
        // throws before any database access.
        traitementPWD();
        ResultSet rs = null;
        try {

            con = ds.getConnection();
            // The "?" completes the trailing "=" of userQuery, so the user name is bound as a
            // parameter rather than concatenated.
            pr = con.prepareStatement(userQuery + "?");
            pr.setString(1, username);
            rs = pr.executeQuery();
            // The return value is ignored. With no matching row the getString below throws
            // SQLException, which is reported as a LoginException.
            rs.next();
            // index des colonnes commence a 1
            String dbPassword = rs.getString(1);
            // Kept for commit, which sets it on the user principal.
            lastLogin = rs.getDate(4);

            // The stored password must equal the encoded one exactly; encoding happens in
            // traitementPWD.
            if (!dbPassword.equals(password)) {
                LOGGER.log(Level.SEVERE, "Login Failed for user " + username + "!!!");
                throw new LoginException("Login Failed for user " + username + "!!!");
            } else {
                LOGGER.fine("Login succes");
                success = true;
                return true;
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "SQL exception on user database.", ex);
            // The SQLException is logged above, and the LoginException carries only the message.
            throw new LoginException("SQL exception on user database.");
        } finally {
            // con is a field shared with commit and abort, and it is closed here whatever the
            // outcome.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "ResultSet Exception ", ex);
                }
            }
            if (pr != null) {
                try {
                    pr.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "Statement Exception ", ex);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "SQL Exception ", ex);
                }
            }
        }
    }

    /**
     * Retrieves and treats the username and password gathered from the
     * authentication form.
     *
     * @return true if everything worked fine.
     * @throws LoginException If an error occurred while retrieving the username
     * and password
     */
    private boolean traitementPWD() throws LoginException {
        try {
            NameCallback nc = new NameCallback("UsrName");
            PasswordCallback pc = new PasswordCallback("Passwd", false);
            callbackHandler.handle(new Callback[]{nc, pc});

            // username is set before the checks so the failure log below can show it.
            username = nc.getName();
            char[] passwordChars = pc.getPassword();
            if (passwordChars != null) {
                password = new String(passwordChars);
            }
            // An empty or missing name or password fails before encoding. The LoginException is
            // wrapped below as the cause of a generic one.
            if (password == null || password.isEmpty() || username == null || username.isEmpty()) {
                LOGGER.severe("User or password are null");
                throw new LoginException("Login Failed for user " + username + "!!!");
            }
            // The encoded value replaces the plain one, and the callback's copy is cleared
            // afterwards.
            password = PasswordEncoder.encodePassword(username, password);
            pc.clearPassword();
        } catch (Exception ex) {
            // login sets it again on the next successful attempt.
            success = false;
            LoginException le = new LoginException("Login Failed!!!");
            LOGGER.severe("Login Failed with username: " + username + " and password: " + "xxxxxx");
            le.initCause(ex);
            throw le;
        }
        LOGGER.fine("Login with username: " + username + " and password: xxxxxxxxx");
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
        LOGGER.fine("Commit");
        // With no user name, or after a failed login, nothing is added, yet commit still returns
        // true.
        if (username != null && success) {

            EvasionPrincipal user = new EvasionPrincipal(username);
            user.setLastLogin(lastLogin);
            // This is added before the role query runs, so if that query fails the user principal
            // stays in the subject until abort removes it.
            subject.getPrincipals().add(user);

            if (roleQuery.length() > 0) {

                ResultSet rs = null;
                try {
                    LOGGER.fine("Role QUery: " + roleQuery.toString());
                    con = ds.getConnection();
                    pr = con.prepareStatement(roleQuery.toString());
                    // the "?" of the role request receives the user name
                    pr.setString(1, username);
                    rs = pr.executeQuery();

                    List<String> rolesResult = new ArrayList<String>();
                    while (rs.next()) {
                        rolesResult.add(rs.getString(1));
                    }

                    // Every row adds one role taken from column 1. With no rows an empty "Roles"
                    // group is still added.
                    roles = new EvasionGroup("Roles");
                    for (String role : rolesResult) {
                        roles.addMember(new EvasionPrincipal(role));
                    }
                    subject.getPrincipals().add(roles);
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "SQL exception on group request. ", ex);
                    // A role query failure fails the commit itself.
                    throw new LoginException("SQL exception on user database. ");
                } finally {

                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (SQLException ex) {
                            LOGGER.log(Level.SEVERE, "ResultSet Exception ", ex);
                        }
                    }
                    if (pr != null) {
                        try {
                            pr.close();
                        } catch (SQLException ex) {
                            LOGGER.log(Level.SEVERE, "Statement Exception ", ex);
                        }
                    }
                    if (con != null) {
                        try {
                            con.close();
                        } catch (SQLException ex) {
                            LOGGER.log(Level.SEVERE, "SQL Exception ", ex);
                        }
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * This method is called if the LoginContext's overall authentication
     * failed. (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
     * LoginModules didn't succeeded).
     *
     * Clear username and password
     *
     * @return true in all cases (this LoginModule should not be ignored).
     * @throws LoginException
     */
    @Override
    public boolean abort() throws LoginException {
        try {
            // removes the principals that commit may have added
            logout();
            username = null;
            password = null;
            return true;
        } finally {
            // Closes a connection that login or commit may have left open. JDBC makes closing an
            // already closed connection a no-op.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "SQL Exception ", ex);
                }
            }
        }
    }

    /**
     * Logout the user
     *
     * @return true in all cases (this Logout should not be ignored)
     * @throws LoginException
     */
    @Override
    public boolean logout() throws LoginException {
        // Removes the user principal, matched by a new EvasionPrincipal of the same name, and the
        // "Roles" group that commit added.
        subject.getPrincipals().remove(new EvasionPrincipal(username));
        if (roles != null) {
            subject.getPrincipals().remove(roles);
            roles = null;
        }
        username = null;
        password = null;
        return true;
    }

    //----------------------------------------------------------------------------------
    //                                      SubClass
    //----------------------------------------------------------------------------------
    /**
     * JNDI client used to look up the data source
     */
    public class JndiClient {

        private Context ctx;

        public JndiClient() {
            Hashtable<String, String> properties = new Hashtable<>();
            // Fixed to the local host, so the datasource lookup does not depend on any login
            // module option for the provider.
            properties.put(Context.PROVIDER_URL, "iiop://127.0.0.1:3700");

            try {
                // On failure ctx stays null, and lookup then throws NullPointerException, which
                // initialize catches.
                ctx = new InitialContext(properties);
            } catch (NamingException ex) {
                LOGGER.log(Level.SEVERE, "JNDI Exception ", ex);
            }
        }

        public Object lookup(String name) {
            try {
                return ctx.lookup(name);
            } catch (NamingException ex) {
                LOGGER.log(Level.SEVERE, "JNDI lookup Exception ", ex);
            }
            // Null when the name is not bound or the lookup fails; initialize stores it in ds
            // unchecked.
            return null;
        }
    }
}

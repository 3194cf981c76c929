/*
 * Wraps a JNDI context built from one provider URL and looks up named objects and the container's
 * UserTransaction through it. The constructor creates the context that lookup and getTransaction
 * both read. Failures are logged, not thrown: a failed lookup returns null, and if building the
 * context fails, ctx stays null.
 */
package com.syrabex.sam.ejb;

import com.syrabex.sam.jaas.EvasionEJBLoginModule;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

public class JNDIClient {

    private static final Logger LOGGER = Logger.getLogger(EvasionEJBLoginModule.class.getName());
    private Context ctx;



    //----------------------------------------------------------------------------------
    //                                      CONSTRUCTOR
    //----------------------------------------------------------------------------------
    public JNDIClient(String providerUrl) {


        Hashtable<String, String> properties = new Hashtable<>();
        // Only the provider URL is set; the context factory and other settings come from the JNDI
        // environment defaults.
        properties.put(Context.PROVIDER_URL, providerUrl);

        try {
            ctx = new InitialContext(properties);
        } catch (NamingException ex) {
            LOGGER.log(Level.SEVERE, "JNDI Exception ", ex);
        }
    }

    //----------------------------------------------------------------------------------
    //                                    METODS
    //----------------------------------------------------------------------------------
    public Object lookup(String name) {
        try {
            return ctx.lookup(name);
        } catch (NamingException ex) {
            LOGGER.log(Level.SEVERE, "JNDI lookup Exception ", ex);
        }
        return null;
    }

        public UserTransaction getTransaction() {
        try {
            // Standard Java EE name under which the container binds the UserTransaction.
            return (UserTransaction) ctx.lookup("java:comp/UserTransaction");
        } catch (NamingException ex) {
            LOGGER.log(Level.SEVERE, "JNDI lookup Exception ", ex);
        }
        return null;
    }
}

/*
 * Creates a JNDI naming context for one provider URL and looks up names through it, logging naming
 * errors at SEVERE rather than throwing them.
 */
package com.syrabex.sam.jaas;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JNDIClient {

    private final static Logger LOGGER =
            Logger.getLogger(EvasionEJBLoginModule.class.getName());

    private Context ctx;

    public JNDIClient(String providerUrl) {

        Map hashMap = new HashMap(2);

        hashMap.put(Context.PROVIDER_URL, providerUrl);

        // InitialContext takes a Hashtable environment, and only the provider URL is set here, so
        // the other settings come from JNDI's default sources.
        Hashtable ht = new Hashtable(hashMap);

        try {
            ctx = new InitialContext(ht);
        } catch (NamingException ex) {
            LOGGER.log(Level.SEVERE, "JNDI Exception ", ex);
        }

    }

    public Object lookup(String ref) {
        try {
            return ctx.lookup(ref);
        } catch (NamingException ex) {
            LOGGER.log(Level.SEVERE, "JNDI lookup Exception ", ex);
        }
        // A failed lookup returns null, so callers must check the result.
        return null;
    }

}

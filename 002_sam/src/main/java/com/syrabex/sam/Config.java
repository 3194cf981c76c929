/*
 * Supplies the JAAS login configuration and holds the module's settings. SAM fills jndi,
 * providerUrl and digestAlgorithm from its options at initialization and passes this object to
 * each LoginContext it builds. getAppConfigurationEntry then turns the first two into login module
 * options, keyed by the same PARAM_ names used in the config file.
 */
package com.syrabex.sam;

import com.syrabex.sam.jaas.EvasionEJBLoginModule;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Configuration for the evasion authentication
 *
 */
public class Config extends Configuration {

    // parameters used in config file        
    public static final String PARAM_EJB_JNDI = "EJB-jndi";
    public static final String PARAM_PROVIDER_URL = "provider-url";
    public static final String PARAM_DIGEST_ALGORITHM = "digest-algorithm";
    public static final String DEFAULT_DIGEST_ALGORITHM = "sha+salt";
    
    // config parameters
    String jndi = null;
    String digestAlgorithm = null;
    String providerUrl = null;
    
    // constructor

    public Config() {
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // The single slot stays null for any other name, and the return maps that to null. Only
        // com.syrabex.sam.SAM gets the one REQUIRED EvasionEJBLoginModule entry; that is also the
        // name SAM falls back to when no login context name is configured.
        AppConfigurationEntry[] appConfigEntry = { null };
        if ("com.syrabex.sam.SAM".equals(name)) {
            Map<String, String> options = new HashMap<>();
            options.put(PARAM_PROVIDER_URL, providerUrl);
            options.put(PARAM_EJB_JNDI, jndi);
            appConfigEntry[0] = new AppConfigurationEntry(EvasionEJBLoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        }
        // no entry for other names
        return appConfigEntry[0] != null ? appConfigEntry : null;
    }
    
    
    public String getDigestAlgorithm() {
        // A null or empty value falls back to sha+salt and is stored, so later calls return the
        // default directly.
        if (digestAlgorithm == null || digestAlgorithm.isEmpty())
            digestAlgorithm = DEFAULT_DIGEST_ALGORITHM;
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public String getJndi() {
        return jndi;
    }

    public void setJndi(String jndi) {
        this.jndi = jndi;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }
    
}

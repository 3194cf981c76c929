package com.syrabex.sam;

public final class Constants {

    private Constants(){
        
    }
    
    /**
     * The cookie used to store id for webContainer authentication
     * single sign-on.
     */
    public static final String EVASION_SINGLE_SIGN_ON_COOKIE = 
            "Evasion-Cookie";
    
    /**
     * The path that triggers webContainer form authentication processing
     */
    public static final String PATH_SECURITY_CHECK = "j_security_check";
    
    /**
     * BASIC Authorization identifier
     */
    public static final String BASIC = "Basic";
    
    /**
     * Authorization param
     */
    public static final String AUTHORIZATION_HEADER = "authorization";
    
    /**
     * Header authentication param
     */
    public static final String AUTHENTICATION_HEADER = "WWW-Authenticate";
    
    /**
     * Key used to store & retrieve url desired by user before authentication
     */
    public static final String KEY_EVASION_SAVED_REQUEST_URI =
            "savedRequestUri";
    
    /**
     * Request parameter used to pick up the webContainer username
     */
    public static final String USERNAME_PARAMETER = "j_username";
    
    /**
     * Request parameter used to pick up the webContainer password
     */
    public static final String PASSWORD_PARAMETER = "j_password";
    
    /**
     * Authentication Type parameters
     */
    public static final String AUTH_TYPE_INFO_KEY = 
            "javax.servlet.http.authType";
    
    /**
     * The path used to trigger webContainer authentication logout
     */
    public static final String PATH_SECURITY_LOGOUT = "j_security_logout";
    
    /**
     * Name of session attribute used to store exception happening during most recent authentication process
     */
    public static final String EVASION_LAST_EXCEPTION_KEY =
            "evasion_last_exception_key";
    
    /**
     * Name of session attribute used to store the associate exception
     */
    public static final String BAD_CREDENTIAL_EXCEPTION = 
            "badCredentialException";
    
    /**
     * Option key holding the name of the login context
     */
    public static final String LOGIN_CONTEXT_IMPL = 
            "javax.security.auth.login.LoginContext";
    
    /**
     * EVASION login url
     */
    public static final String LOGIN_URL = "login.url";
    
}

/*
 * Performs form login for servlet requests as a JASPIC server authentication module backed by
 * JAAS. initialize copies the options into a Config and looks up a JaasEjb. validateRequest then
 * handles each request in one of these ways: logging out, reusing a Subject cached in the HTTP
 * session, letting optional requests through, redirecting to the login page, or running a
 * LoginContext whose callback handler reads the form fields. A successful login reports the caller
 * and groups to the container's handler, moves to a new session, and stores the Subject and
 * LoginContext there. cleanSubject later logs out through that stored LoginContext.
 */
package com.syrabex.sam;

import com.syrabex.sam.ejb.JNDIClient;
import com.syrabex.sam.ejb.JaasEjb;
import com.syrabex.sam.jaas.EvasionGroup;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.MessagePolicy;
import javax.security.auth.message.callback.CallerPrincipalCallback;
import javax.security.auth.message.callback.GroupPrincipalCallback;
import javax.security.auth.message.module.ServerAuthModule;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SAM implements ServerAuthModule {

    private final static Logger LOGGER = Logger.getLogger(SAM.class.getName());
    /**
     * Session attribute names shared by validateRequest, cleanSubject and the clear methods. The
     * saved URL key is read after login to send the user back to the interrupted page.
     */
    private final static String SAVED_SUBJECT = "Saved_Subject";
    private final static String USER_NAME = "userName";
    private final static String KEY_EVASION_SAVED_REQUEST_URL = "javax.security.evasion.SavedRequestURL";
    private final static String LOGIN_CONTEXT = "javax.security.evasion.LoginContext";
    /**
     * The container's callback handler, set only when initialize gets non-null options.
     * setCallerPrincipal sends the caller and group callbacks through it.
     */
    private CallbackHandler handler = null;
    private Config config = new Config();
    protected static final Class[] SUPPORTED_MESSAGE_TYPES = new Class[]{HttpServletRequest.class, HttpServletResponse.class};
    private String lcName = null;
    private JaasEjb loginEJB = null;
    /**
     * Built once by getLc during initialize; each login in validateRequest uses its own fresh
     * LoginContext instead.
     */
    private LoginContext lc = null;
    private MyCBH cbh = null;
    JNDIClient ejbClient = null;
    /**
     * Context-relative login page path from the login.url option. It is appended to the context
     * path for redirects and used as-is as a dispatcher path.
     */
    private String loginURI;

    @Override
    public void initialize(MessagePolicy requestPolicy, MessagePolicy responsePolicy, CallbackHandler handler, Map options) throws AuthException {
        LOGGER.finer("Init SAM");
        // With null options the config fields, handler, login context name and loginURI all stay
        // null. requestPolicy must be non-null here because its flag is logged.
        if (options != null) {
            config.setJndi((String) options.get(Config.PARAM_EJB_JNDI));
            config.setProviderUrl((String) options.get(Config.PARAM_PROVIDER_URL));
            config.setDigestAlgorithm((String) options.get(Config.PARAM_DIGEST_ALGORITHM));
            LOGGER.log(Level.FINER, "SAM mandatory : {0}", requestPolicy.isMandatory());

            loginURI = (String) options.get(Constants.LOGIN_URL);
            
            this.handler = handler;
            lcName = (String) options.get(Constants.LOGIN_CONTEXT_IMPL);
            LOGGER.log(Level.FINE, "Login Context Name:{0}", lcName);
        }
        try { //lookup EJB
            // Building the LoginContext now makes a name without a configuration entry fail here
            // as an AuthException, rather than on the first login.
            getLc();
            
            ejbClient = new JNDIClient(config.getProviderUrl());
            loginEJB = (JaasEjb)ejbClient.lookup(config.getJndi());
            
        } catch (LoginException ex) {
            // The doubled quote is MessageFormat's escape for one apostrophe; a single quote would
            // stop the {0} placeholder from being filled.
            LOGGER.log(Level.SEVERE, "Exception d''init SAM{0}", ex.toString());
            AuthException ae = new AuthException();
            ae.initCause(ex);
            throw ae;
        }
    }

    @Override
    public Class[] getSupportedMessageTypes() {
        // Returns a copy, so a caller changing the array cannot alter the shared static one.
        return SUPPORTED_MESSAGE_TYPES.clone();
    }

    @Override
    public AuthStatus validateRequest(MessageInfo messageInfo, Subject clientSubject, Subject serviceSubject) throws AuthException {
        
        final HttpServletRequest request = (HttpServletRequest) messageInfo.getRequestMessage();
        final HttpServletResponse response = (HttpServletResponse) messageInfo.getResponseMessage();

        LOGGER.log(Level.FINER, "ValidateRequest: {0}", request.getRequestURL().toString());

        // Retrieve or create the session
        HttpSession session = request.getSession(true);

        // Removing java session and redirecting after logging out
        if (request.getRequestURI().contains(Constants.PATH_SECURITY_LOGOUT)) {
            LOGGER.finer("Logout request.");
            // Sends a 307 redirect to the context root, for example /app/, and drops the whole
            // session, so the cached Subject goes with it.
            response.setHeader("Location", response.encodeRedirectURL(request.getContextPath() + "/"));
            response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
            session.invalidate();
            return AuthStatus.SEND_SUCCESS;
        }

        // if user is already in the session do nothing
        Subject savedClientSubject = (Subject) session.getAttribute(SAVED_SUBJECT);
        if (savedClientSubject != null) {
            // Copies the Subject cached at login into the container's Subject, so the user stays
            // authenticated without the login modules running again.
            clientSubject.getPrincipals().addAll(savedClientSubject.getPrincipals());
            clientSubject.getPublicCredentials().addAll(savedClientSubject.getPublicCredentials());
            clientSubject.getPrivateCredentials().addAll(savedClientSubject.getPrivateCredentials());
            return AuthStatus.SUCCESS;
        }

        // Requests the container does not require to be authenticated pass through
        // unauthenticated, unless they target j_security_check. isMandatory reads false when the
        // policy flag is missing.
        if(!isMandatory(messageInfo) && !request.getRequestURI().contains(Constants.PATH_SECURITY_CHECK)) {
            return AuthStatus.SUCCESS;
        }
        
        // pick up form entry parameters
        String username = request.getParameter(Constants.USERNAME_PARAMETER);
        String password = request.getParameter(Constants.PASSWORD_PARAMETER);
        // Optional page to return to after login, honoured only when isLocal accepts it.
        String backward = request.getParameter("j_backward");
        LOGGER.log(Level.FINE, "Form param: {0} {1}", new Object[]{username, request.getMethod()});

        // Either field missing means the form was not submitted. The current URI and query are
        // saved, for example /app/orders?id=3, and the browser is redirected to the login page:
        // context /app with login.url /login.jsp gives /app/login.jsp.
        if (username == null || password == null) {
            saveLoginBackToURL(request, session);
            try {
                response.setHeader("Location", response.encodeRedirectURL(request.getContextPath() + loginURI));
                response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
            } catch (Exception e) {
                AuthException ae = new AuthException();
                ae.initCause(e);
                throw ae;
            }
            return AuthStatus.SEND_CONTINUE;
        }

        try {

            // each login attempt gets its own LoginContext and callback handler, so its own Subject
            // and login modules, and concurrent logins don't share them
            MyCBH cbh = new MyCBH();
            LoginContext lc = new LoginContext(lcName != null ? lcName : this.getClass().getName(), null, cbh, config);
            // Must come before login, because the login modules call back into this handler during
            // login and it reads the form fields from this request. Both fields are known to be
            // non-null at this point.
            cbh.setRequest(request);
            lc.login();

            LOGGER.fine("Traitement du formulaire d'authentification");
            // From here the local variable holds the login context's Subject. The container learns
            // the caller through the callbacks sent by setCallerPrincipal.
            clientSubject = lc.getSubject();
            
            setCallerPrincipal(clientSubject);
            
            // id session invalidation
            // get state before
            Map<String, Object> map = new HashMap<String, Object>();
            // Copies every attribute, by reference, so each can be put back into the replacement
            // session, including the saved request URL.
            Enumeration<String> names = session.getAttributeNames();
            while (names.hasMoreElements()) {
                String key = names.nextElement();
                map.put(key, session.getAttribute(key));
            }
            // Invalidating and then asking for a session creates a new one, so the authenticated
            // session gets a different id from the one used before login.
            session.invalidate();
            session = request.getSession(true);
            // apply persistence state on new session
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                session.setAttribute(entry.getKey(), entry.getValue());
            }
            // set JSESSION ID authetification for correct state on next request
            session.setAttribute(SAVED_SUBJECT, clientSubject);
            // kept for the logout of this session in cleanSubject
            session.setAttribute(LOGIN_CONTEXT, lc);
            // Save user name in session
            session.setAttribute(USER_NAME, username);

            // After login redirect user to saved page in the session, to the backward page when it is
            // on this server, or to the main page
            try {
                // The saved URL takes priority over backward, so a user bounced to the login page
                // returns to the page first requested. SEND_CONTINUE marks the redirect as the
                // response.
                if (getSavedRequestURL(session) != null) {
                    response.sendRedirect(response.encodeRedirectURL(getSavedRequestURL(session)));
                } else if (backward != null && isLocal(backward)) {
                    response.sendRedirect(response.encodeRedirectURL(backward));
                } else {
                    response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + "/"));
                }
            } catch (Exception e) {
                AuthException ae = new AuthException();
                ae.initCause(e);
                throw ae;
            }

            return AuthStatus.SEND_CONTINUE;
        } catch (LoginException le) { //gerer redirection
            LOGGER.log(Level.SEVERE, "ERROR SAM!!!", le);
            // A failed login shows the login page through a server-side forward of the same
            // request and reports SEND_FAILURE.
            RequestDispatcher rd = request.getRequestDispatcher(loginURI);
            try {
                rd.forward(request, response);
            } catch (Exception e) {
                AuthException ae = new AuthException();
                ae.initCause(e);
                throw ae;
            }
            return AuthStatus.SEND_FAILURE;
        } catch (Exception ex) {
            // Any other failure, such as an AuthException from setCallerPrincipal, ends in a 500
            // error; an IOException while sending it is only logged.
            LOGGER.log(Level.SEVERE, "ERROR SAM!!!", ex);
            
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (IOException ex1) {
                LOGGER.log(Level.SEVERE, null, ex1);
            }
            return AuthStatus.SEND_FAILURE;

        }
    }

    /**
     * Assign CallerPrincipal. A {@link GroupPrincipalCallback} is added to the
     * callbacks with the members of the "Roles" group. If the
     * CallerPrincipalCallback has neither a name nor a principal, no groups
     * are assigned.
     *
     * @param clientSubject the subject which's principal must be assigned
     * @throws AuthException if an error occurs assigning the principal
     */
    private void setCallerPrincipal(Subject clientSubject) throws AuthException {
        boolean assignGroups = true;

        // store groups to write to new subject
        List<String> groups = new ArrayList<>();
        
        Principal userPrincipal = null;
        String[] assignedGroups = null;
        // The last principal in iteration order that is not a Roles group becomes the caller.
        // Members of every Roles group accumulate in groups, and without any Roles group
        // assignedGroups stays null.
        for (Principal p : clientSubject.getPrincipals()) {
            String name = p.getName();
            LOGGER.log(Level.FINE, "Principal utilisé: {0}", name);
            
            if (p instanceof EvasionGroup && "Roles".equals(name)) {
                EvasionGroup evasionGroup = (EvasionGroup) p;
                for (Principal grp : Collections.list(evasionGroup.members())) {
                    groups.add(grp.getName());
                    LOGGER.log(Level.FINE, "Groupe associe: {0}", grp.getName());
                }
                assignedGroups = new String[groups.size()];
                assignedGroups = groups.toArray(assignedGroups);
                continue;
            } else {
                userPrincipal = p;
            }
        }

        CallerPrincipalCallback callerPrincipalCallback
                = new CallerPrincipalCallback(clientSubject, userPrincipal);
        // The callback is built from a Principal, so its name is null. Groups are therefore
        // skipped only when no user principal was found.
        if (callerPrincipalCallback.getName() == null && callerPrincipalCallback.getPrincipal() == null) {
            assignGroups = false;
        }
        try {
            if (assignGroups) {
                handler.handle(new Callback[]{callerPrincipalCallback, new GroupPrincipalCallback(callerPrincipalCallback.getSubject(), assignedGroups)});
            } else {
                handler.handle(new Callback[]{callerPrincipalCallback});
            }
            LOGGER.log(Level.FINE, "jmac.caller_principal:{0} {1}", new Object[]{callerPrincipalCallback.getName(), callerPrincipalCallback.getPrincipal()});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ERROR SAM!!!", ex);
            AuthException ae = new AuthException();
            ae.initCause(ex);
            throw ae;

        }


    }

    @Override
    public AuthStatus secureResponse(MessageInfo messageInfo, Subject subject) throws AuthException {
        
        // Nothing is added to or checked on responses.
        return AuthStatus.SUCCESS;
    }

    @Override
    public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {
        
        HttpServletRequest request = (HttpServletRequest) messageInfo.getRequestMessage();
        HttpSession session = request.getSession(false);
        // Read before clearPrincipals removes the attribute. getSession(false) avoids creating a
        // session just to clean up, and with no session there is no LoginContext to log out.
        LoginContext lc = session != null ? (LoginContext) session.getAttribute(LOGIN_CONTEXT) : null;
        clearSavedRequestURLs(request);
        clearPrincipals(request);
        subject.getPrincipals().clear();
        subject.getPrivateCredentials().clear();
        subject.getPublicCredentials().clear();
        try {
            if (lc != null) {
                lc.logout();
            }
        } catch (LoginException ex) {
            AuthException ae = new AuthException();
            ae.initCause(ex);
            throw ae;
        }
    }

    protected void clearSavedRequestURLs(HttpServletRequest request) {
        final HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(KEY_EVASION_SAVED_REQUEST_URL);
        }
    }

    protected void clearPrincipals(HttpServletRequest request) {
        final HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(SAVED_SUBJECT);
            session.removeAttribute(LOGIN_CONTEXT);
        }
    }

    protected boolean isMandatory(MessageInfo messageInfo) {
        // The policy flag is read from the message map as a String. Boolean.valueOf gives true
        // only for true in any letter case, and false for a missing key.
        return Boolean.valueOf((String) messageInfo.getMap().get("javax.security.auth.message.MessagePolicy.isMandatory"));
    }

    private LoginContext getLc() throws LoginException {
        // Created on the first call only and then reused, with the same name fallback as
        // validateRequest.
        if (lc == null) {
            cbh = new MyCBH();
            lc = new LoginContext(lcName != null ? lcName : this.getClass().getName(), null, cbh, config);
        }
        return lc;
    }
    
    private void saveLoginBackToURL(HttpServletRequest request, HttpSession session) {
        if (session != null) {
            StringBuilder sb = new StringBuilder(request.getRequestURI());

            // Keeps the query string so the redirect after login repeats the exact request.
            if (request.getQueryString() != null) {
                sb.append('?');
                sb.append(request.getQueryString());
            }

            session.setAttribute(KEY_EVASION_SAVED_REQUEST_URL, sb.toString());
            LOGGER.log(Level.FINE, "Sauvegarde de la requête url={0}", sb.toString());
        }
    }

    private String getSavedRequestURL(HttpSession session) {
        // Null when no URL was saved in this session or cleanSubject has removed it.
        return (String) session.getAttribute(KEY_EVASION_SAVED_REQUEST_URL);
    }

    /**
     * An address is on this server when it names neither a scheme nor a host.
     */
    private static boolean isLocal(String url) {
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Hands the login form parameters to the login modules.
     */
    static class MyCBH implements CallbackHandler {

        /**
         * Set by validateRequest for each login before login runs; handle reads the form fields
         * from it.
         */
        private HttpServletRequest request;

        void setRequest(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                // Supplies j_username to name callbacks and j_password as chars to password
                // callbacks. Any other callback type makes handle throw
                // UnsupportedCallbackException back to the login module that asked.
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(request.getParameter(Constants.USERNAME_PARAMETER));
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(request.getParameter(Constants.PASSWORD_PARAMETER).toCharArray());
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }
    }
}

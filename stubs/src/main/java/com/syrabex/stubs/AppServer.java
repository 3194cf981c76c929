/*
 * Nothing started here listens on the IIOP port named in the provider URL option given to SAM; the
 * user service object is bound straight into the in-process JNDI context under EJB_JNDI.
 */
package com.syrabex.stubs;

import com.syrabex.sam.Config;
import com.syrabex.sam.Constants;
import com.syrabex.sam.SAM;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.MessagePolicy;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;
import javax.security.auth.message.module.ServerAuthModule;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.NonLoginAuthenticator;
import org.apache.catalina.authenticator.jaspic.SimpleAuthConfigProvider;
import org.apache.catalina.authenticator.jaspic.SimpleServerAuthConfig;
import org.apache.catalina.authenticator.jaspic.SimpleServerAuthContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

/**
 * Stand-in for the Java EE application server that loads {@link SAM}: an embedded Tomcat that
 * registers SAM through JASPIC for one web app at /app, with the remote user service
 * ({@link JaasEjbBean}) and java:comp/UserTransaction ({@link JdbcUserTransaction}) in its naming.
 * The page /app/protected needs the role "user"; /app/login, /app/ and /app/logout are open.
 */
public final class AppServer {

    /** Name of the in-memory H2 users database of the server. */
    public static final String USERS_DB = "server";
    static final String EJB_JNDI = "JaasEjb";

    private AppServer() {
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving http://localhost:" + tomcat.getConnector().getLocalPort() + "/app/");
        tomcat.getServer().await();
    }

    /** Starts the server on that port (0: any free port). */
    public static Tomcat start(int port) throws Exception {
        Connection con = JaasEjbBean.usersDataSource(USERS_DB).getConnection();
        InitialContext naming = new InitialContext();
        naming.rebind(EJB_JNDI, new JaasEjbBean(con));
        naming.createSubcontext("java:comp");
        naming.bind("java:comp/UserTransaction", new JdbcUserTransaction(con));

        Map<String, String> options = Map.of(
                Config.PARAM_EJB_JNDI, EJB_JNDI,
                Config.PARAM_PROVIDER_URL, "iiop://localhost:3700",
                Constants.LOGIN_URL, "/login");
        AuthConfigFactory.getFactory().registerConfigProvider(new SimpleAuthConfigProvider(null, null) {
            @Override
            protected ServerAuthConfig createServerAuthConfig(String layer, String appContext,
                    CallbackHandler handler, Map<String, String> properties) {
                return new SimpleServerAuthConfig(layer, appContext, handler, properties) {
                    private ServerAuthContext context;

                    // Tomcat's own SimpleServerAuthConfig builds its modules from the class names
                    // in its properties. This override ignores those properties and always makes
                    // one SAM, created and initialized on the first call and then returned for
                    // every auth context ID.
                    @Override
                    @SuppressWarnings("rawtypes")
                    public synchronized ServerAuthContext getAuthContext(String authContextID, Subject serviceSubject,
                            Map properties) throws AuthException {
                        if (context == null) {
                            ServerAuthModule sam = new SAM();
                            sam.initialize(new MessagePolicy(new MessagePolicy.TargetPolicy[0], true), null,
                                    handler, options);
                            context = new SimpleServerAuthContext(Collections.singletonList(sam));
                        }
                        return context;
                    }
                };
            }
        }, "HttpServlet", null, "SAM form login");

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("appserver").toString());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context app = tomcat.addContext("/app", null);
        app.getPipeline().addValve(new NonLoginAuthenticator());

        page(app, "/login", request -> "<form method=\"post\" action=\"j_security_check\">"
                + "User <input name=\"j_username\"> Password <input type=\"password\" name=\"j_password\">"
                + " <button>Log in</button></form>");
        page(app, "/", request -> "Open to all");
        page(app, "/protected", request -> "Caller: " + request.getUserPrincipal().getName()
                + (request.isUserInRole("admin") ? " admin" : "")
                + (request.isUserInRole("user") ? " user" : ""));
        page(app, "/logout", request -> {
            request.logout();
            return "Logged out";
        });

        SecurityCollection pages = new SecurityCollection();
        pages.addPatternDecoded("/protected");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addCollection(pages);
        constraint.addAuthRole("user");
        app.addConstraint(constraint);

        tomcat.start();
        return tomcat;
    }

    private interface Page {
        String render(HttpServletRequest request) throws ServletException;
    }

    private static void page(Context app, String pattern, Page page) {
        Tomcat.addServlet(app, pattern, new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                response.setContentType("text/html;charset=UTF-8");
                response.getWriter().println(page.render(request));
            }
        });
        app.addServletMappingDecoded(pattern, pattern);
    }
}

/*
 * Authenticates users against the JAAS login context named by loginContextId and reads the
 * configuration file anew on each login. After a successful login it sorts the subject's
 * principals into roles and a login name. It then builds a UserSessionImpl with a random id and an
 * expiration computed from the current session length. It also tags the session's sensitive custom
 * data with the realm id, and isOwner recognises its sessions by that tag. Sessions are checked
 * only against their expiration date, and nothing is kept between calls, so logout and destroy
 * have no work to do.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.UUIDGenerator;

import org.osgi.framework.BundleContext;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import java.net.URI;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.URIParameter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Signs users in through a JAAS realm of the JAAS configuration file named by the property
 * de.solnotor.bpc.core.jaas.config (default etc/jaas.conf). The user's roles are the role
 * principals the login module adds; every user belongs to the default organisation.
 */
public class JaasProvider implements IdentityProvider {

    public static final String JAAS_CONFIG_PROPERTY = "de.solnotor.bpc.core.jaas.config";
    /**
     * Key under which login stores the realm id in the session's sensitive data; isOwner compares
     * against the value stored here.
     */
    private static final String LOGIN_CONTEXT_KEY = "jaas.loginContextId";

    private final BundleContext bundleContext;
    private final String loginContextId;
    /**
     * Volatile so a new length set from another thread applies to later logins. Sessions already
     * built keep the expiration date they were given.
     */
    private volatile int sessionExpirationInMinutes;

    public JaasProvider(BundleContext bundleContext, String loginContextId, int sessionExpirationInMinutes) {
        this.bundleContext = bundleContext;
        this.loginContextId = loginContextId;
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
    }

    public String getLoginContextId() {
        return loginContextId;
    }

    public void setSessionExpirationInMinutes(int sessionExpirationInMinutes) {
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
    }

    private Configuration getJaasConfiguration() throws NoSuchAlgorithmException {
        String file = bundleContext.getProperty(JAAS_CONFIG_PROPERTY);
        // A relative path resolves against the process's working directory, so the default
        // etc/jaas.conf under /opt/app becomes the URI file:/opt/app/etc/jaas.conf.
        URI uri = Path.of(file == null ? "etc/jaas.conf" : file).toAbsolutePath().toUri();
        // "JavaLoginConfig" is the JDK's standard type for the JAAS file format;
        // NoSuchAlgorithmException comes from this call if that type is unavailable.
        return Configuration.getInstance("JavaLoginConfig", new URIParameter(uri));
    }

    @Override
    public UserSession login(String tenant, String username, String password) throws IdentityProviderException {
        // The tenant argument is not used; every session gets the default organisation.
        return login(new BpcCallbackHandler(username, password));
    }

    @Override
    public UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException {
        // A fresh Subject per login; the login modules of the realm fill its principals.
        Subject subject = new Subject();
        try {
            new LoginContext(loginContextId, subject, bpcCallbackHandler, getJaasConfiguration()).login();
        } catch (LoginException | NoSuchAlgorithmException ex) {
            // Both a rejected login and an unreadable configuration produce the same login-failed
            // error, with the cause attached.
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, "The login through the realm '" + loginContextId + "' failed.", ex);
        }
        String loginName = null;
        Set<Role> roles = new HashSet<>();
        for (Principal principal : subject.getPrincipals()) {
            // Classification is by the principal's class name: a class named RolePrincipal counts
            // as a role, while UserPrincipal does not. The first non-role principal the iteration
            // meets becomes the login name; if there is none, loginName stays null.
            if (principal.getClass().getSimpleName().contains("Role")) {
                roles.add(RolesFactory.getRole(principal.getName()));
            } else if (loginName == null) {
                loginName = principal.getName();
            }
        }
        Set<Organisation> organisations = new HashSet<>();
        // Every JAAS session gets exactly this one organisation.
        organisations.add(OrganisationFactory.getDefaultOrganisation());
        // The factor 60_000L is a long, so the product cannot overflow int: 480 minutes give
        // 28,800,000 ms after the current time.
        UserSession session = UserSessionImpl.UserSessionImplBuilder.newInstance()
                .withSessionId(UUIDGenerator.randomUUID())
                .withLoginName(loginName)
                .withExpirationDate(new Date(System.currentTimeMillis() + sessionExpirationInMinutes * 60_000L))
                .withRoles(roles)
                .withOrganisations(organisations)
                .withPrincipals(new HashMap<>())
                .build();
        // The tag is written after build, into the sensitive data map of the built session.
        session.getSensitiveCustomData().put(LOGIN_CONTEXT_KEY, loginContextId);
        return session;
    }

    @Override
    public boolean isOwner(UserSession userSession) {
        // A null session, or a session from another provider or realm that lacks the same tag
        // value, is not owned.
        return userSession != null && loginContextId.equals(userSession.getSensitiveCustomData().get(LOGIN_CONTEXT_KEY));
    }

    /**
     * The session while it has not expired, else null.
     */
    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) {
        Date expiration = userSession.getExpirationDate();
        // A null expiration never expires. Because after is strict, a session whose expiration
        // equals the current instant is already treated as expired.
        return expiration == null || expiration.after(new Date()) ? userSession : null;
    }

    @Override
    public UserSession updateSession(UserSession oldSession, String newTenant) {
        // A tenant switch returns the unchanged session only if it already has that organisation;
        // otherwise it returns null.
        return oldSession.hasOrganisation(newTenant) ? oldSession : null;
    }

    @Override
    public void logout(String sessionId) {
        // a JAAS realm keeps no sessions
    }

    @Override
    public boolean canUpdateUserPasswords() {
        // False, which matches updateUserPassword always throwing.
        return false;
    }

    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException {
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_UNSUPPORTED_OPERATION, "The realm '" + loginContextId + "' cannot change passwords.");
    }

    @Override
    public void destroy() {
        // nothing held
    }
}

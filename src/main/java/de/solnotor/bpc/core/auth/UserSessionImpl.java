/*
 * Holds one signed-in user's identity and session data. The constructor is private, so sessions
 * are built only through the nested builder. The builder creates a single session up front and
 * each with-method writes straight into it. Roles, rights, organisations, inactive organisations
 * and principals are added into collections inherited from AbstractUserSession, not assigned. The
 * build method returns that same instance, so a builder used after build keeps changing the
 * returned session.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserSessionImpl extends AbstractUserSession {

    private String sessionId;
    private String loginName;
    private String firstName;
    private String lastName;
    private String email;
    private Date expirationDate;

    private UserSessionImpl() {
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getLoginName() {
        return loginName;
    }

    @Override
    public Date getExpirationDate() {
        // Returns the stored Date object itself. A null date is possible when withExpirationDate
        // was never called, and JaasProvider.checkSession treats null as never expiring.
        return expirationDate;
    }

    public static final class UserSessionImplBuilder {

        /**
         * Created together with the builder, so the with-methods can run in any order before
         * build.
         */
        private final UserSessionImpl session = new UserSessionImpl();

        private UserSessionImplBuilder() {
        }

        public static UserSessionImplBuilder newInstance() {
            return new UserSessionImplBuilder();
        }

        public UserSessionImplBuilder withSessionId(String sessionId) {
            session.sessionId = sessionId;
            return this;
        }

        public UserSessionImplBuilder withLoginName(String loginName) {
            session.loginName = loginName;
            return this;
        }

        public UserSessionImplBuilder withFirstName(String firstName) {
            session.firstName = firstName;
            return this;
        }

        public UserSessionImplBuilder withLastName(String lastName) {
            session.lastName = lastName;
            return this;
        }

        public UserSessionImplBuilder withEmail(String email) {
            session.email = email;
            return this;
        }

        public UserSessionImplBuilder withExpirationDate(Date expirationDate) {
            session.expirationDate = expirationDate;
            return this;
        }

        public UserSessionImplBuilder withRoles(Set<Role> roles) {
            // Adds to whatever the session already holds, so calling withRoles twice accumulates
            // both sets; the same holds for rights and organisations below.
            session.roles.addAll(roles);
            return this;
        }

        public UserSessionImplBuilder withRights(Set<Right> rights) {
            session.rights.addAll(rights);
            return this;
        }

        public UserSessionImplBuilder withOrganisations(Set<Organisation> organisations) {
            session.organisations.addAll(organisations);
            return this;
        }

        public UserSessionImplBuilder withInactiveOrganisations(Set<InactiveOrganisation> inactiveOrganisations) {
            session.inactiveOrganisations.addAll(inactiveOrganisations);
            return this;
        }

        /** Adds the principals to the session's own, which keep the CSRF token. */
        public UserSessionImplBuilder withPrincipals(Map<String, List<String>> principals) {
            // putAll merges the entries: a given key replaces the session's list for that key, and
            // the session's other entries, such as the CSRF token, stay.
            session.principals.putAll(principals);
            return this;
        }

        /**
         * Returns the filled instance without copying it.
         */
        public UserSessionImpl build() {
            return session;
        }
    }
}

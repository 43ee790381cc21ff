/*
 * Fetches one user's extra roles, rights and organisations over HTTP and adds them to four sets
 * supplied by the caller. apply builds the URL and optional Basic authentication from the identity
 * provider configuration, checks for status 200 and parses the body. It then hands each list to
 * add, which filters names by the prefix and converts them through the role, right and
 * organisation factories.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Adds to a session what the identity provider's additional-info URL tells about the user: a GET
 * of the URL ("{username}" in it replaced by the login name, else ?username= appended) answers a
 * JSON object with lists "roles", "rights", "organisations" and "inactiveOrganisations". With an
 * entries prefix, only names that start with it count, without the prefix.
 */
public class IdentityProviderAdditionalInfoApplyer {

    /**
     * These are the caller's own sets, not copies, and apply adds into them.
     */
    private final Set<Organisation> organisations;
    private final Set<InactiveOrganisation> inactiveOrganisations;
    private final Set<Role> roles;
    private final Set<Right> rights;

    public IdentityProviderAdditionalInfoApplyer(Set<Organisation> organisations, Set<InactiveOrganisation> inactiveOrganisations, Set<Role> roles, Set<Right> rights) {
        this.organisations = organisations;
        this.inactiveOrganisations = inactiveOrganisations;
        this.roles = roles;
        this.rights = rights;
    }

    public void apply(IdentityProviderConfiguration configuration, String loginName) throws IOException, InterruptedException {
        // The login name is form-encoded, so "a b" becomes "a+b".
        String encodedName = URLEncoder.encode(loginName, StandardCharsets.UTF_8);
        String url = configuration.getSettingAsString(IdentityProviderConfiguration.SETTING_ADDITIONAL_INFO_URL);
        // For example, ".../info?x=1" with the login "jo" becomes ".../info?x=1&username=jo", and
        // ".../users/{username}" becomes ".../users/jo".
        url = url.contains("{username}") ? url.replace("{username}", encodedName) : url + (url.contains("?") ? "&" : "?") + "username=" + encodedName;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
        String user = configuration.getSettingAsString(IdentityProviderConfiguration.SETTING_ADDITIONAL_INFO_USERNAME);
        // Basic authentication is sent only when a username is set; the header carries
        // "user:password" encoded in Base64.
        if (user != null && !user.isEmpty()) {
            String password = configuration.getSettingAsString(IdentityProviderConfiguration.SETTING_ADDITIONAL_INFO_PASSWORD);
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        // A new HttpClient is built on each call, and send blocks until the response arrives; an
        // interrupt surfaces as InterruptedException.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 throws before anything is added to the sets.
        if (response.statusCode() != 200) {
            throw new IOException("The additional info URL answered " + response.statusCode());
        }
        // The body must be a JSON object; a key missing from it gives null, and add skips it.
        Map<?, ?> info = JsonUtil.getInstance().convertJsonStringToPojo(response.body(), Map.class);
        String prefix = configuration.getSettingAsString(IdentityProviderConfiguration.SETTING_ADDITIONAL_INFO_ENTRIES_PREFIX);
        add(info.get("roles"), prefix, name -> roles.add(RolesFactory.getRole(name)));
        add(info.get("rights"), prefix, name -> rights.add(RightFactory.getRight(name)));
        add(info.get("organisations"), prefix, name -> organisations.add(OrganisationFactory.getOrganisation(name)));
        add(info.get("inactiveOrganisations"), prefix, name -> inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation(name)));
    }

    private static void add(Object entries, String prefix, Consumer<String> adder) {
        // Anything that is not a list is ignored, and each list entry is turned into text by
        // String.valueOf.
        if (entries instanceof List) {
            for (Object entry : (List<?>) entries) {
                String name = String.valueOf(entry);
                if (prefix == null || prefix.isEmpty()) {
                    adder.accept(name);
                } else if (name.startsWith(prefix)) {
                    adder.accept(name.substring(prefix.length()));
                }
            }
        }
    }
}

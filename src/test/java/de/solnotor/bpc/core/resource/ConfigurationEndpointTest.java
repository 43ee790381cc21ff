/*
 * Tests the REST configuration endpoints with two clients signed in once for the class, an admin
 * and a plain user, against one shared backend. Reads cover the whole configuration, its compact
 * form, a single module or instance, and the init data, which needs no session. Writes post lists
 * of name/value maps and are checked by reading the value back. A data source instance is taken
 * through create, masked read, update, connection test, setting deletion and removal. Responses
 * arrive as parsed JSON maps and lists, which is why the setting helper searches a settings list
 * by name.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.BackendTestSupport.RestClient;
import de.solnotor.bpc.util.JsonUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigurationEndpointTest {

    /**
     * Settings changed through these sessions persist for later tests, which is why the init test
     * sets the identity provider connection back to "idp_karaf".
     */
    private static RestClient admin;
    private static RestClient user;

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
        admin = BackendTestSupport.signIn("bpcadmin");
        user = BackendTestSupport.signIn("bpcuser");
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    /**
     * Returns the first entry of a settings list whose "name" matches, or null if there is none. A
     * null result is how tests show that a setting is absent or hidden.
     */
    private static Map<?, ?> setting(Object settings, String name) {
        return (Map<?, ?>) ((List<?>) settings).stream().filter(entry -> name.equals(((Map<?, ?>) entry).get("name"))).findFirst().orElse(null);
    }

    @Test
    void theConfigurationIsReadWholeCompactAndPerModuleOrInstance() throws Exception {
        // The full configuration carries a metadata block naming the index alias it is stored
        // under.
        Map<?, ?> whole = (Map<?, ?>) admin.get("/configuration");
        assertEquals("bpc-configuration", ((Map<?, ?>) whole.get("metadata")).get("indexAlias"));
        List<?> modules = (List<?>) whole.get("modules");
        // The full configuration lists four modules.
        assertEquals(4, modules.size());
        Map<?, ?> compactCore = (Map<?, ?>) ((List<?>) ((Map<?, ?>) admin.get("/configuration/compact")).get("modules")).get(0);
        // The first module of the compact form has no "settings" key, which shows that settings
        // are left out there.
        assertFalse(compactCore.containsKey("settings"));

        Map<?, ?> core = (Map<?, ?>) admin.get("/configuration/_core");
        assertEquals("idp_karaf", setting(core.get("settings"), "identityProviderBackendConnection").get("value"));
        // The core setting names the instance "idp_karaf", which is read here by its module path
        // and reports the instance type "identity_provider".
        Map<?, ?> karaf = (Map<?, ?>) admin.get("/configuration/backendconnection/idp_karaf");
        assertEquals("identity_provider", karaf.get("instanceType"));
        // The "/noinstance" path returns the same settings as the module itself.
        assertEquals(core.get("settings"), ((Map<?, ?>) admin.get("/configuration/_core/noinstance")).get("settings"));

        // a restricted setting stays hidden from users without its role
        assertTrue(setting(core.get("settings"), "apiKeys") != null);
        // The same request as the user returns the core settings without "apiKeys".
        assertEquals(null, setting(((Map<?, ?>) user.get("/configuration/_core")).get("settings"), "apiKeys"));
    }

    @Test
    void initAnswersWithoutASessionAndTheRestNeedsOne() throws Exception {
        // Built with null for both arguments, this client sends its requests without a session.
        RestClient anonymous = new RestClient(null, null);
        Map<?, ?> init = (Map<?, ?>) anonymous.get("/configuration/init");
        assertEquals("bpc", init.get("core_name"));
        assertEquals(false, init.get("identityProvider_ussChangePasswordEnabled"));
        // an identity provider connection that does not exist leaves its features off
        admin.send("POST", "/configuration/_core", List.of(Map.of("name", "identityProviderBackendConnection", "value", "gone")));
        assertEquals(false, ((Map<?, ?>) anonymous.get("/configuration/init")).get("identityProvider_ussChangeOrganisationEnabled"));
        // Restores the original connection so that later tests see the identity provider features
        // as before.
        admin.send("POST", "/configuration/_core", List.of(Map.of("name", "identityProviderBackendConnection", "value", "idp_karaf")));
        // Every path other than init answers 401 without a session.
        assertEquals(401, anonymous.send("GET", "/configuration", null).statusCode());
    }

    @Test
    void generatorsAnswerIdsKeysAndNewInstanceIds() throws Exception {
        // count=3 yields three generated UUIDs, while count=0 is answered with 500.
        assertEquals(3, ((List<?>) admin.get("/configuration/uuid/generate?count=3")).size());
        assertEquals(500, admin.send("GET", "/configuration/uuid/generate?count=0", null).statusCode());
        Map<?, ?> apiKey = (Map<?, ?>) admin.get("/configuration/apikey/generate");
        // The id returned alongside a new key equals APIKey.generateId applied to that key, so the
        // id is derived from the key.
        assertEquals(de.solnotor.bpc.core.apikey.APIKey.generateId((String) apiKey.get("apiKey")), apiKey.get("id"));
        Map<?, ?> newId = (Map<?, ?>) admin.get("/configuration/backendconnection/data_source/newInstanceId");
        assertEquals("data_source", newId.get("instanceType"));
        // A "mailer" instance type gets no new id and is answered with 404.
        assertEquals(404, admin.send("GET", "/configuration/backendconnection/mailer/newInstanceId", null).statusCode());
    }

    @Test
    void moduleSettingsAreWrittenWithTheWriteRight() throws Exception {
        assertEquals(200, admin.send("POST", "/configuration/_core", List.of(Map.of("name", "theme_name", "value", "dark"))).statusCode());
        assertEquals("dark", setting(((Map<?, ?>) admin.get("/configuration/_core")).get("settings"), "theme_name").get("value"));
        // The user may read core settings but not write "apiKeys". The write is refused with 403
        // and error code 27 in the JSON body.
        HttpResponse<String> refused = user.send("POST", "/configuration/_core", List.of(Map.of("name", "apiKeys", "value", List.of())));
        assertEquals(403, refused.statusCode());
        assertEquals(27, JsonUtil.getInstance().convertJsonStringToPojo(refused.body(), Map.class).get("code"));
    }

    @Test
    void instancesAreCreatedTestedUpdatedAndDeletedWithPasswordsMasked() throws Exception {
        // The instance type is given as a query parameter, and the three settings form the new
        // data source.
        HttpResponse<String> created = admin.send("POST", "/configuration/backendconnection/orders?instanceType=data_source", List.of(
                Map.of("name", "url", "value", "jdbc:postgresql://127.0.0.1:5432/bpc"),
                Map.of("name", "user", "value", "bpc"), Map.of("name", "password", "value", "bpc")));
        assertEquals(201, created.statusCode(), created.body());
        Map<?, ?> orders = (Map<?, ?>) admin.get("/configuration/backendconnection/orders");
        // The stored password is returned as eight asterisks instead of its value.
        assertEquals("********", setting(orders.get("settings"), "password").get("value"));

        // the masked password sent back keeps the stored one, so the connection test still passes
        assertEquals(200, admin.send("POST", "/configuration/backendconnection/orders", List.of(
                Map.of("name", "password", "value", "********"), Map.of("name", "module_name", "value", "Orders"))).statusCode());
        // The "module_name" setting becomes the instance's "instanceName".
        assertEquals("Orders", ((Map<?, ?>) admin.get("/configuration/backendconnection/orders")).get("instanceName"));
        // The connection test is polled because the updated instance may not be ready at once; it
        // passes only if the stored password was kept.
        BackendTestSupport.awaitTrue(() -> {
            try {
                return admin.send("POST", "/configuration/test/backendconnection/orders", Map.of()).statusCode() == 200;
            } catch (Exception ex) {
                return false;
            }
        });

        // One setting can be deleted by path, where an unknown name gives 404, or several at once
        // by a list of names in the body.
        assertEquals(200, admin.send("DELETE", "/configuration/backendconnection/orders/settings/module_name", null).statusCode());
        assertEquals(404, admin.send("DELETE", "/configuration/backendconnection/orders/settings/nosuch", null).statusCode());
        assertEquals(200, admin.send("DELETE", "/configuration/backendconnection/orders/settings", List.of(Map.of("name", "user"))).statusCode());
        assertEquals(null, setting(((Map<?, ?>) admin.get("/configuration/backendconnection/orders")).get("settings"), "user"));

        // After the instance is deleted, reading it gives 404.
        assertEquals(200, admin.send("DELETE", "/configuration/backendconnection/orders", null).statusCode());
        assertEquals(404, admin.send("GET", "/configuration/backendconnection/orders", null).statusCode());
    }

    @Test
    void jsonSchemasOfSettingsAreRead() throws Exception {
        // Schemas are served for a core setting and for an instance type's configuration, and 404
        // for an unknown setting.
        assertTrue(admin.get("/configuration/jsonschema/_core/apiKeys") instanceof Map);
        assertTrue(admin.get("/configuration/jsonschema/backendconnection/data_source/configuration") instanceof Map);
        assertEquals(404, admin.send("GET", "/configuration/jsonschema/_core/nosuch", null).statusCode());
    }
}

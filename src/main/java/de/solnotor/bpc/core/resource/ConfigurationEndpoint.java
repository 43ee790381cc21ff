/*
 * Serves a JAX-RS resource under the path "configuration" that reads, creates, changes and deletes
 * module and module instance settings through OSGi services. onStartup must run before any request
 * handler, because it creates the service trackers that every handler reads at request time.
 * onShutdown releases them again. Each public handler fetches its services, checks the caller's
 * session rights, and hands shared read or write logic to a private helper. Any exception becomes
 * an error response whose language comes from the request headers. Write paths keep one order:
 * rights checks, optional validation warnings, an optional configuration index snapshot through
 * the "_core" module, the change itself, an audit log entry, then an event broadcast.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleConfigurationNotFoundException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.SettingNotFoundException;
import de.solnotor.bpc.core.resource.response.MaskPasswords;
import de.solnotor.bpc.core.resource.response.UserSessionBasedGlobalConfigImpl;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleConfigImpl;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleInstanceConfigImpl;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.module.simple.SimpleSettingSerializer;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.BundleContext;

@Path("configuration")
public class ConfigurationEndpoint {
	
	/**
	 * One shared logger; every handler logs its entry at INFO and its failure at SEVERE with the
	 * exception attached.
	 */
	private static final Logger LOG = Logger.getLogger(ConfigurationEndpoint.class.getName());
	
	/**
	 * Kept only so onStartup can create the trackers; the constructor opens nothing.
	 */
	private final BundleContext bundleContext;
	/**
	 * The tracker fields stay null until onStartup assigns them, so a request served before
	 * onStartup has run cannot reach any service.
	 */
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private BpcServicesTracker<EventManager> eventManagerTracker;
	private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
	private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
	private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
	private BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
	
	
	/**
	 * Only stores the bundle context and logs it; tracker creation is deferred to onStartup.
	 */
	public ConfigurationEndpoint( BundleContext bundleContext ) {
		LOG.info("ConfigurationEndpoint bundleContext="+bundleContext);
		this.bundleContext = bundleContext;
	}

	
	/**
	 * Creates one tracker per service type used by the handlers; handlers ask these trackers for a
	 * service on every request and never cache the returned service in a field.
	 */
	public void onStartup() {
		LOG.info("onStartup");
		moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
		eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
		coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
		openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
		errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
		openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
		coreBundleServiceTracker = new BpcServicesTracker<>(bundleContext, CoreBundleService.class);
	}
	
	
	public void onShutdown() {
		LOG.info("onShutdown");
		// Stops the trackers through the static helper, handing it this endpoint instance.
		BpcServicesTracker.stopAll(this);
	}
	
	
	/**
	 * Builds a fresh ObjectMapper per call and installs a serialization config from
	 * SimpleSettingSerializer that is built from the caller's session and the module manager, so
	 * the JSON produced can differ per user; both the full and the compact configuration GET
	 * return the string this method produces.
	 */
	private String serializeGlobalConfig( GlobalConfig globalConfig, UserSession userSession, ModuleManager moduleManager ) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setConfig(
				SimpleSettingSerializer.getSerializationConfig(mapper, userSession, moduleManager));
		return mapper.writeValueAsString(globalConfig);
	}
	
	
	/**
	 * Full configuration dump for a logged-in user, built from the index found under the
	 * "bpc-configuration" alias and serialized with the session-aware mapper.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT) // Pretty JSON output
	@BpcUserSessionRequired
	public Response getConfiguration( @Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("getConfiguration");
		try {
			ModuleManager moduleManager = moduleManagerTracker.getService();
			CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
			OpenSearchService oss = openSearchServiceTracker.getService();
			OpenSearchBpcPluginManager openSearchBpcPluginManager =openSearchBpcPluginManagerTracker.getService();
			// The configuration is read through index information resolved from the alias
			// "bpc-configuration"; if the OpenSearch service is missing or the alias lookup fails,
			// the catch below turns that into an error response.
			BpcIndexInfo fromIndex = oss.getBpcIndexInfoUsingIndexAlias("bpc-configuration");
			
			// Both flags use the same test: true when the session has the role "bpcadmin", or when
			// CoreModule judges the request headers to come from another server of this product.
			// For example, a plain user calling from a browser gets false for both, so metadata
			// and default configurations are left out. The server check may run twice, once per
			// flag.
			boolean	embedMetadata = (userSession!=null && userSession.hasRole("bpcadmin")) || CoreModule.isRequestFromOtherBpcServer(hh, coreBundleConfiguration, openSearchBpcPluginManager),
					embedDefaultConfigurations = (userSession!=null && userSession.hasRole("bpcadmin")) || CoreModule.isRequestFromOtherBpcServer(hh, coreBundleConfiguration, openSearchBpcPluginManager);
			// Compared with the compact variant, this passes false instead of true in the third
			// boolean position and true instead of false in the seventh, and uses the computed
			// flag in the last position instead of a fixed false.
			GlobalConfig globalConfig = new UserSessionBasedGlobalConfigImpl(moduleManager,fromIndex, userSession, true, false, false, embedMetadata, true, embedDefaultConfigurations);
			return Response.ok( serializeGlobalConfig(globalConfig, userSession, moduleManager) ).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get configuration failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	/**
	 * Compact configuration for a logged-in user; it uses the same index and serializer as the
	 * full GET but a different set of constructor flags.
	 */
	@GET
	@Path("/compact")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	public Response getCompactConfiguration( @Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("getCompactConfiguration");
		try {
			ModuleManager moduleManager = moduleManagerTracker.getService();
			OpenSearchService oss = openSearchServiceTracker.getService();
			BpcIndexInfo fromIndex = oss.getBpcIndexInfoUsingIndexAlias("bpc-configuration");
			// Unlike the full GET, metadata here depends only on the "bpcadmin" role; requests
			// from another server gain nothing extra.
			boolean embedMetadata = userSession!=null && userSession.hasRole("bpcadmin");
			
			GlobalConfig globalConfig = new UserSessionBasedGlobalConfigImpl(moduleManager, fromIndex, userSession, true, false, true, embedMetadata, false, false);
			return Response.ok( serializeGlobalConfig(globalConfig, userSession, moduleManager) ).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get configuration failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}

	
	/*
	 | The following config settings are provided to all users of the GUI, even if they are not logged in.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("/init")
	@JacksonFeatures( serializationEnable = SerializationFeature.INDENT_OUTPUT ) // Pretty JSON output
	@BpcEndpoint
	public Response getInitConfiguration( @Context HttpHeaders hh, @Context HttpServletRequest req ) {
		// Runs without the session-required annotation and returns a flat map of selected core
		// settings plus a few values from the core bundle configuration and identity provider.
		LOG.info("getInitConfiguration");
		try {
			// Resolves the module with ID "_core" and casts it to CoreModule; a different class
			// registered under that ID fails the cast and ends in the error response.
			CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
			ModuleConfiguration coreModuleConfig = coreModule.getConfiguration();
			CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
			CoreBundleService coreBundleService = coreBundleServiceTracker.getService();
			
			// A HashMap, so the key order of the JSON object is not fixed.
			Map<String,Object> settingMap = new HashMap<>();
			
			// Map the settings that are safe to share with anonymous users
			settingMap.put("themes_available", coreBundleService.getThemeBundles());
			// The argument to asBoolean or asString is the value used when the setting has none;
			// for example login_showTenant falls back to true, while login_showReset and
			// cookie_showBanner fall back to false.
			settingMap.put("login_showTenant",						coreModuleConfig.getSettingValue("login_showTenant").asBoolean(true));
			settingMap.put("login_tenantDefaultValue",				coreModuleConfig.getSettingValue("login_tenantDefaultValue").asString(null));
			settingMap.put("theme_name",							coreModuleConfig.getSettingValue("theme_name").asString(null));
			
			// Map the layout/theme related settings
			settingMap.put("login_welcomeMsg",						coreModuleConfig.getSettingValue("login_welcomeMsg").asString(null));
			settingMap.put("welcomeNotification",					coreModuleConfig.getSettingValue("welcomeNotification").asString(null));
			settingMap.put("login_title",							coreModuleConfig.getSettingValue("login_title").asString(null));
			settingMap.put("login_showReset",						coreModuleConfig.getSettingValue("login_showReset").asBoolean(false));
			settingMap.put("browser_title",							coreModuleConfig.getSettingValue("browser_title").asString(null));
			// The core name and the maintenance mode values come from CoreBundleConfiguration, not
			// from the "_core" module's settings.
			settingMap.put("core_name",								coreBundleConfiguration.getBpcName());
			settingMap.put("maintenanceMode_enabled",				coreBundleConfiguration.isMaintenanceModeEnabled());
			settingMap.put("maintenanceMode_message",				coreBundleConfiguration.getMaintenanceModeMessage());
			settingMap.put("login_defaultLanguage",					coreModuleConfig.getSettingValue("login_defaultLanguage").asString(null));
			settingMap.put("login_showLanguageSelector",			coreModuleConfig.getSettingValue("login_showLanguageSelector").asBoolean(true));
			settingMap.put("baseUrl",								coreModuleConfig.getSettingValue("baseUrl").asString(null));
			settingMap.put("moduleUrl",								coreModuleConfig.getSettingValue("moduleUrl").asString(null));
			settingMap.put("cookie_showBanner",						coreModuleConfig.getSettingValue("cookie_showBanner").asBoolean(false));
			settingMap.put("cookie_bannerText",						coreModuleConfig.getSettingValue("cookie_bannerText").asString(null));
			
			IdentityProvider identityProvider = coreModule.getIdentityProvider();
			// login_redirectUrl is added only when the configured identity provider is a
			// UserFlowIdentityProvider; for any other provider, or none, the key is absent from
			// the response rather than null.
			if ( identityProvider instanceof UserFlowIdentityProvider ) {
				UserFlowIdentityProvider userFlowIdentityProvider = (UserFlowIdentityProvider)identityProvider;
				// The full URL of the current request is handed to the provider when building the
				// authentication request URI.
				settingMap.put("login_redirectUrl", userFlowIdentityProvider.createAuthenticationRequestURI( req.getRequestURL().toString() ));
			}
			
			// Favicon setting, read with a null fallback like the other string settings.
			settingMap.put("gui_favIcon",							coreModuleConfig.getSettingValue("gui_favIcon").asString(null));
			
			// Pass on some settings from the configured backend connection
			ModuleConfiguration idpBackendConnectionConfig = ((InstantiableModule)moduleManagerTracker.getService().getModuleById("backendconnection")).getInstanceConfiguration(
						coreModuleConfig.getSettingValue("identityProviderBackendConnection").asString(null));
			// Without a configured identity provider connection both features stay off.
			boolean idpConfigured = idpBackendConnectionConfig != null;
			// When no backend connection configuration is found, idpConfigured is false and the &&
			// short-circuits, so both flags become false without touching the null configuration.
			settingMap.put("identityProvider_ussChangeOrganisationEnabled",	idpConfigured && idpBackendConnectionConfig.getSettingValue("identityProvider_ussChangeOrganisationEnabled").asBoolean(false));
			settingMap.put("identityProvider_ussChangePasswordEnabled",		idpConfigured && idpBackendConnectionConfig.getSettingValue("identityProvider_ussChangePasswordEnabled").asBoolean(false));

			// The plain map is serialized by the JAX-RS JSON provider with indented output, not by
			// serializeGlobalConfig, so no session-aware setting serializer applies here.
			return Response.ok( settingMap ).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get init configuration failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	

	/**
	 * Returns a JSON array of freshly generated UUID strings; the count query parameter defaults
	 * to 1.
	 */
	@GET
	@Path("/uuid/generate")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	public Response generateUUIDs( @QueryParam("count") @DefaultValue("1") int count, @Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("generateUUIDs count="+count);
		try {
			// Accepts 1 through 1000 inclusive; for example count=0 or count=1001 throws
			// IllegalArgumentException, which the catch turns into an error response. The check
			// also keeps the list allocation bounded.
			if ( count<1 || count>1000 )
				throw new IllegalArgumentException("'count' must be in the range 1-1000");
			List<String> uuids = new ArrayList<>();
			for ( int i=0; i<count; i++ ) {
				uuids.add( UUIDGenerator.randomUUID() );
			}
			return Response.ok( uuids ).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Generation of UUIDs failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}


	/**
	 * Produces a new random key together with the ID derived from it by APIKey.generateId; nothing
	 * is stored here, the caller receives both values.
	 */
	@GET
	@Path("/apikey/generate")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	public Response generateAPIKey( @Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("generateAPIKey");
		try {
			String apiKey = UUIDGenerator.randomUUID();
			// Map.of builds an immutable map and throws NullPointerException if either value is
			// null, which would reach the catch.
			Map<String,Object> result = Map.of("apiKey", apiKey, "id", APIKey.generateId(apiKey));
			return Response.ok( result ).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Generation of API key failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	
	/**
	 * Checks that the module exists, is instantiable, is loadable by the user and supports the
	 * requested instance type, then proposes an instance ID; nothing is created.
	 */
	@GET
	@Path("/{moduleId}/{instanceType}/newInstanceId")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures( serializationEnable = SerializationFeature.INDENT_OUTPUT ) // Pretty JSON output
	@BpcUserSessionRequired
	public Response getNewModuleInstanceId(
				@PathParam("moduleId") String moduleId,
				@PathParam("instanceType") String instanceType,
				@Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("getNewModuleInstanceId moduleId="+moduleId);
		try {
			ModuleManager moduleManager = moduleManagerTracker.getService();
			
			de.solnotor.bpc.api.Module module = moduleManager.getModule(moduleId);
			// For an unknown module ID the error message lists the IDs of every loaded
			// instantiable module, joined with ", ".
			if ( module == null ) {
				// Collected in a HashSet, so the order of IDs in the message is not fixed.
				Set<String> moduleIDsOfLoadedInstantiableModules = new HashSet<>();
				Map<String,de.solnotor.bpc.api.Module> loadedModules = moduleManager.getLoadedModules();
				for ( de.solnotor.bpc.api.Module loadedModule : loadedModules.values() ) {
					if ( loadedModule instanceof InstantiableModule ) {
						moduleIDsOfLoadedInstantiableModules.add( loadedModule.getModuleId() );
					}
				}
				throw new SystemException(BpcErrorCode.MODULE_NOT_FOUND, "Please use the ID of one of the loaded and instantiable modules: ${loadedInstantiableModules}", 
						MapUtil.mapOf("loadedInstantiableModules",StringUtil.implode(", ", moduleIDsOfLoadedInstantiableModules)));
			} else if ( !(module instanceof InstantiableModule) ) {
				throw new ModuleNotInstantiableException(moduleId);
			}
			
			// A missing load right is reported as ModuleNotFoundException, the same error an
			// unknown module would give, so the caller cannot tell the two apart.
			if ( !userSession.hasLoadModuleRight( module ) ) {
				throw new ModuleNotFoundException(moduleId);
			}
			
			InstantiableModule instantiableModule = (InstantiableModule)module;
			
			// A module that returns null for its supported instance types accepts only the literal
			// "none"; otherwise the requested type must be one of the returned entries, compared
			// case-sensitively through the set.
			String[] instanceTypes = instantiableModule.getSupportedInstanceTypes();
			if ( instanceTypes != null ) {
				Set<String> its = SetUtil.setOf(instanceTypes);
				if ( !its.contains(instanceType) ) {
					throw new SystemException(BpcErrorCode.MODULE_NOT_FOUND, "Please use one of the instance types the module '${moduleId}' supports: ${instanceTypes}",
							MapUtil.mapOf("moduleId",moduleId, "instanceTypes",StringUtil.implode(", ", instanceTypes)));
				}
			} else {
				// The path parameter is the receiver of equals, so no null check is needed here.
				if ( !instanceType.equals("none") ) {
					throw new SystemException(BpcErrorCode.MODULE_NOT_FOUND, "Please use 'none' as instance type.");
				}
			}

			// The proposed ID is the current system time in milliseconds.
			long instanceId = System.currentTimeMillis();
			
			Map<String,Object> resp = new HashMap<>();
			resp.put("moduleId", moduleId);
			resp.put("instanceType", instanceType);
			// Sent as a decimal string, not as a JSON number.
			resp.put("instanceId", ""+instanceId);
			return Response.ok( resp ).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get new module instance id failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	/**
	 * Shared by both module-level GET routes; it resolves the module, requires the load right, and
	 * wraps the module in a session-based view for serialization.
	 */
	private Response _getModuleConfiguration( String moduleId, ModuleManager moduleManager, UserSession userSession ) throws ModuleNotFoundException {
		LOG.info("_getModuleConfiguration moduleId="+moduleId+", moduleManager=..., userSession=...");
		moduleId = cleanUpModuleId( moduleId );
		de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);
		// Failing the load right is reported as ModuleNotFoundException, not as an access error.
		if ( !userSession.hasLoadModuleRight( module ) ) {
			throw new ModuleNotFoundException(moduleId);
		}
		return Response.ok( new UserSessionBasedModuleConfigImpl(module, userSession, false, true, false, true) ).build();
	}
	
	/**
	 * Order of checks: the module must be instantiable, the user must be able to load it, then the
	 * instance is fetched and the user must be allowed to use it.
	 */
	private Response _getModuleInstanceConfiguration( String moduleId, String moduleInstanceId, ModuleManager moduleManager, UserSession userSession ) throws ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceNotFoundException, ValidationException {
		LOG.info("_getModuleInstanceConfiguration moduleId="+moduleId+", moduleInstanceId="+moduleInstanceId+", moduleManager=..., userSession=...");
		moduleId = cleanUpModuleId( moduleId );
		
		de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);
		// A null module also fails instanceof, so an unknown module ID surfaces here as
		// ModuleNotInstantiableException if getModuleById returns null.
		if ( !(module instanceof InstantiableModule) ) {
			throw new ModuleNotInstantiableException(moduleId);
		}
		
		if ( !userSession.hasLoadModuleRight( module ) ) {
			throw new ModuleNotFoundException(moduleId);
		}
		
		ModuleInstance moduleInstance = ((InstantiableModule)module).getModuleInstanceById(moduleInstanceId);
		
		// A missing use right is reported as ModuleInstanceNotFoundException, the same as an
		// unknown instance.
		if ( !userSession.hasUseModuleInstanceRight( moduleInstance ) ){
			throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
		}
		return Response.ok( new UserSessionBasedModuleInstanceConfigImpl(moduleInstance, userSession, false) ).build();
	}
	
	/**
	 * Module-level configuration for the path /{moduleId}.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("/{moduleId}")
	@JacksonFeatures( serializationEnable = SerializationFeature.INDENT_OUTPUT ) // Pretty JSON output
	@BpcUserSessionRequired
	public Response getModuleConfiguration(
				@PathParam("moduleId") String moduleId,
				@Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("getModuleConfiguration moduleId="+moduleId);
		try {
			ModuleManager moduleManager = moduleManagerTracker.getService();
			return _getModuleConfiguration(moduleId, moduleManager, userSession);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get module configuration failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	/**
	 * Module or instance configuration; an instance ID equal to "noinstance" ignoring case routes
	 * to the module-level view.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("/{moduleId}/{moduleInstanceId}")
	@JacksonFeatures( serializationEnable = SerializationFeature.INDENT_OUTPUT ) // Pretty JSON output
	@BpcUserSessionRequired
	public Response getModuleConfiguration(
				@PathParam("moduleId") String moduleId,
				@PathParam("moduleInstanceId") String moduleInstanceId,
				@Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("getModuleConfiguration moduleId="+moduleId+", moduleInstanceId="+moduleInstanceId);
		try {
			ModuleManager moduleManager = moduleManagerTracker.getService();
			// Case-insensitive here, so for example "NoInstance" returns the module configuration,
			// whereas the POST route below matches "noinstance" case-sensitively.
			if ( "noinstance".equalsIgnoreCase(moduleInstanceId) ) {
				return _getModuleConfiguration(moduleId, moduleManager, userSession);
			} else {
				return _getModuleInstanceConfiguration(moduleId, moduleInstanceId, moduleManager, userSession);
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Get module instance configuration failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	
	/**
	 * Applies settings to the module itself: validates input and rights, prepares masked old and
	 * new values for the audit log, optionally collects validation warnings, optionally snapshots
	 * the configuration index, updates each setting, audits, and broadcasts moduleUpdated.
	 */
	private Response _setModuleConfiguration( String moduleId, List<Setting> settings, boolean force, UserSession userSession, HttpHeaders hh, ModuleManager moduleManager, EventManager eventManager ) throws ModuleNotFoundException, SettingException, ValidationException, ServiceNotFoundException {
		LOG.info("_setModuleConfiguration moduleId="+moduleId+", settings=..., force="+force+", userSession=..., hh=..., moduleManager=..., eventManager=...");
		moduleId = cleanUpModuleId( moduleId );
		// A null list is rejected; an empty list passes through, updates nothing, but still writes
		// an audit entry and broadcasts the update event.
		if ( settings == null ) {
			throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT,"No 'settings' given");
		}
		
		de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);
		if ( !userSession.hasLoadModuleRight( module ) ) {
			throw new ModuleNotFoundException(moduleId);
		}
		
		// Write access is checked once for the whole list, so a single forbidden setting rejects
		// the request before anything is changed.
		if ( !userSession.hasWriteAccessToSettings(module, settings) ) {
			throw new SettingException( CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "Not allowed to change the setting(s) of module '${moduleId}'.", MapUtil.mapOf("moduleId",moduleId));
		}
		
		// The incoming settings go through unmaskPasswords against the stored settings before
		// validation, audit copies and updates read them, so all later steps see the result.
		Collection<Setting> existingSettings = module.getConfiguration().getSettings().values();
		new MaskPasswords().unmaskPasswords(existingSettings, settings );
		// Old values are read by name before the update loop changes them, so the audit entry can
		// show the before state.
		Collection<Setting> oldSettings = module.getConfiguration().getSettingsByName( ModuleConfiguration.getSettingNames(settings) );
		// A new list holding the same Setting objects; the loop below still changes their module
		// and instance IDs, which the audit serialization then sees.
		Collection<Setting> newSettings = new ArrayList<>(settings);
			
		// Stays null when force is set, which skips validation and makes the method return a plain
		// 200 without warnings.
		List<FrontendWarningException> frontendWarnings = null;
		if ( !force ){
			// Sometimes the additional warning sent to the GUI can be ignored by simply repeating the request with parameter 'force'
			frontendWarnings = moduleManager.validateModuleSettings(moduleId, existingSettings, settings);
		}
		
		// Backup the bpc-configuration index if configured before the settings are applied
		{
			// The snapshot is taken before any setting changes and only when backups on change are
			// enabled and CoreModule considers these particular settings to need one.
			CoreModule coreModule = (CoreModule) moduleManager.getModuleById( "_core" );
			if ( coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() && coreModule.isBpcConfigurationIndexBackupNecessary(settings) ) {
				coreModule.createBpcConfigurationSnapshot( userSession );
			}
		}
		
		// Each setting is stamped with this module's ID and the instance ID "noinstance" before
		// updating, overriding whatever the client sent in those fields.
		for ( Setting setting : settings ){
			setting.setModuleId(moduleId);
			setting.setInstanceId("noinstance");
			module.getConfiguration().updateSetting(setting);
		}
		
		// The audit entry names every changed setting and carries old and new values as JSON after
		// passing each collection through maskPasswords.
		UserAuditLog.info( userSession, "ModuleUpdated", "Settings of module '"+module.getModuleName()+"' ("+module.getModuleId()+") updated: "+StringUtil.implode(", ",ModuleConfiguration.getSettingNames(settings)),
				JsonUtil.getInstance().convertPojoToJsonString( new MaskPasswords().maskPasswords( oldSettings), null),
				JsonUtil.getInstance().convertPojoToJsonString( new MaskPasswords().maskPasswords( newSettings), null) );
		// Broadcast only after all updates and the audit entry succeed; an exception from any
		// earlier step leaves the event unsent.
		eventManager.broadcast().moduleUpdated(moduleId);
		
		// Warnings do not block the change: the settings are already stored, and the warnings come
		// back in a 200 JSON body instead of an empty 200.
		if ( frontendWarnings != null && !frontendWarnings.isEmpty() ) {
			return Response.status( Status.OK ).type( MediaType.APPLICATION_JSON ).entity(  FrontendWarningException.asWarningsResponseMap(frontendWarnings, hh) ).build();
		} else {
			return Response.ok().build();
		}
	}
	
	/**
	 * Updates an existing instance or, when getModuleInstance returns null, creates one with the
	 * given settings; creation and update differ in rights checks, audit event, module callback,
	 * broadcast and status code.
	 */
	private Response _setModuleInstanceConfiguration( String moduleId, String moduleInstanceId, String instanceType, boolean force, List<Setting> settings, UserSession userSession, HttpHeaders hh, ModuleManager moduleManager, EventManager eventManager ) throws ModuleNotFoundException, ModuleNotInstantiableException, LicenseException, ValidationException, ModuleInstanceCreateException, SettingException, ModuleInstanceNotFoundException, ServiceNotFoundException {
		LOG.info("setModuleInstanceConfiguration moduleId="+moduleId+", moduleInstanceId="+moduleInstanceId+", instanceType="+instanceType+", force="+force+", settings=..., userSession=..., hh=..., moduleManager=..., eventManager=...");
		moduleId = cleanUpModuleId( moduleId );
		
		de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);
		if ( !userSession.hasLoadModuleRight( module ) ) {
			throw new ModuleNotFoundException(moduleId);
		}
		
		if ( !( module instanceof InstantiableModule ) ) {
			throw new ModuleNotInstantiableException(moduleId);
		}
		InstantiableModule instantiableModule = (InstantiableModule)module;
		
		// Everything below branches on this value: null selects the create path, non-null selects
		// the update path.
		ModuleInstance moduleInstance = instantiableModule.getModuleInstance(moduleInstanceId);
		
		// On create, an instance ID equal ignoring case to any module ID is rejected; for example
		// an instance named "_CORE" collides with the module "_core".
		if ( moduleInstance == null ) {
			// check if there is a module with this id
			Map<String,de.solnotor.bpc.api.Module> allModules = moduleManager.getAllModules();
			for ( String idOfModule : allModules.keySet() ) {
				if ( idOfModule.equalsIgnoreCase( moduleInstanceId ) ) {
					throw new ModuleInstanceCreateException("Failed to create the instance '${instanceId}' of module '${moduleId}'. The used instance ID must no be the same as a module ID.", MapUtil.mapOf("moduleId",moduleId, "instanceId",moduleInstanceId) );
				}
			}
		}
		
		// The create right is only required when the instance does not exist yet.
		if ( moduleInstance == null && !userSession.hasCreateModuleInstancesRight(instantiableModule) ) {
			throw new ModuleInstanceCreateException("Failed to create the instance '${instanceId}' of module '${moduleId}'. Access right missing.", MapUtil.mapOf("moduleId",moduleId, "instanceId",moduleInstanceId) );
		}

		// Instance IDs must also be unique across all loaded instantiable modules; this module is
		// skipped because its own lookup above already returned null.
		if ( moduleInstance == null ) {
			// Just check if the current ModuleInstance ID is free
			Map<String,de.solnotor.bpc.api.Module> loadedModules = moduleManager.getLoadedModules();
			for ( de.solnotor.bpc.api.Module m : loadedModules.values() ) {
				if ( (m instanceof InstantiableModule) && !m.getModuleId().equalsIgnoreCase(moduleId) ) {
					final InstantiableModule im = (InstantiableModule)m;
					if ( im.getModuleInstance( moduleInstanceId ) != null ) {
						throw new ModuleInstanceCreateException("Failed to create the instance '${instanceId}' of module '${moduleId}'. A '${otherModuleId}' instance uses this id already.", MapUtil.mapOf("moduleId",moduleId, "instanceId",moduleInstanceId, "otherModuleId",m.getModuleId()) );
					}
				}
			}
		}
		
		// For an existing instance, the use right is required first; failing it is reported as not
		// found.
		if ( moduleInstance != null && !userSession.hasUseModuleInstanceRight(moduleInstance) ) {
			throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
		}
		
		// Per-setting write access is checked only for an existing instance; on create, the create
		// right above is the only rights gate.
		if ( moduleInstance != null && !userSession.hasWriteAccessToSettings(moduleInstance, settings) ) {
			throw new SettingException( CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "Not allowed to change the setting(s) of instance '${instanceId}' of module '${moduleId}'.", MapUtil.mapOf("moduleId",moduleId, "instanceId",moduleInstanceId));
		}
		
		// Stays null on create, so validation receives no existing settings and no unmasking takes
		// place.
		Collection<Setting> existingSettings = null;
		if ( moduleInstance != null ) {
			existingSettings = moduleInstance.getConfiguration().getSettings().values();
			new MaskPasswords().unmaskPasswords(existingSettings, settings );
		}
		// Old values for the audit entry exist only on update; on create there is nothing to
		// compare.
		Collection<Setting> oldSettings = (moduleInstance==null) ? null : moduleInstance.getConfiguration().getSettingsByName( ModuleConfiguration.getSettingNames(settings) );
		Collection<Setting> newSettings = new ArrayList<>(settings);
		
		// A null instanceType from the query falls back to the existing instance's type; on create
		// it stays null unless the client supplied one.
		if ( instanceType == null && moduleInstance!=null && moduleInstance!=null ) {
			instanceType = moduleInstance.getInstanceType();
		}
		
		// As in the module path, force skips validation and therefore any warnings.
		List<FrontendWarningException> frontendWarnings = null;
		if ( !force ) {
			// Sometimes the additional warning sent to the GUI can be ignored by simply repeating the request with parameter 'force'
			frontendWarnings = moduleManager.validateModuleInstanceSettings(moduleId, moduleInstanceId, instanceType, existingSettings, settings);
		}
		
		// Backup the bpc-configuration index if configured before the settings are applied
		{
			// Same snapshot rule as for module settings: enabled and judged necessary for these
			// settings.
			CoreModule coreModule = (CoreModule) moduleManager.getModuleById( "_core" );
			if ( coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() && coreModule.isBpcConfigurationIndexBackupNecessary(settings) ) {
				coreModule.createBpcConfigurationSnapshot( userSession );
			}
		}
		
		// Starts as 200; the create path switches it to 201 Created.
		Response.ResponseBuilder positiveResponseBuild = Response.ok();

		// On create, the settings are wrapped as-is in a SimpleModuleConfig; unlike the update
		// path, they are not stamped with module and instance IDs here.
		if ( moduleInstance == null ) {
			ModuleConfiguration instanceModuleConfiguration = new SimpleModuleConfig(settings);
			moduleInstance = instantiableModule.createModuleInstance(moduleInstanceId, instanceType, instanceModuleConfiguration);
			positiveResponseBuild.status( Status.CREATED );
			
			UserAuditLog.info( userSession, "ModuleInstanceCreated", "Module instance '"+getModuleInstanceName(moduleInstance)+"' ("+moduleInstanceId+") of module '"+module.getModuleName()+"' ("+module.getModuleId()+") created" );
			
			// The owning module is told about the new instance before the event goes out to other
			// listeners.
			instantiableModule.moduleInstanceCreated(moduleInstance);
			eventManager.broadcast().moduleInstanceCreated(moduleId, moduleInstanceId, instanceType);
		} else {
			// On update, each setting is stamped with the module and instance ID and written into
			// the instance's configuration one by one.
			for ( Setting setting : settings ) {
				setting.setModuleId(moduleId);
				setting.setInstanceId(moduleInstanceId);
				moduleInstance.getConfiguration().updateSetting(setting);
			}
			
			UserAuditLog.info( userSession, "ModuleInstanceUpdated", "Settings of module instance '"+getModuleInstanceName(moduleInstance)+"' ("+moduleInstanceId+") of module '"+module.getModuleName()+"' ("+module.getModuleId()+") updated: "+StringUtil.implode(", ",ModuleConfiguration.getSettingNames(settings)),
				JsonUtil.getInstance().convertPojoToJsonString( new MaskPasswords().maskPasswords( oldSettings), null),
				JsonUtil.getInstance().convertPojoToJsonString( new MaskPasswords().maskPasswords( newSettings), null) );
			
			// Update notification goes to the owning module first, then to the event broadcast,
			// mirroring the create path.
			instantiableModule.moduleInstanceUpdated(moduleInstance);
			eventManager.broadcast().moduleInstanceUpdated(moduleId, moduleInstanceId, instanceType);
		}
		
		// Warnings replace the positive response, so a created instance with warnings answers 200
		// with the warning map instead of 201.
		if ( frontendWarnings != null && !frontendWarnings.isEmpty() ) {
			return Response.status( Status.OK ).type( MediaType.APPLICATION_JSON ).entity(  FrontendWarningException.asWarningsResponseMap(frontendWarnings, hh) ).build();
		} else {
			return positiveResponseBuild.build();
		}
	}
	
	/**
	 * Module-level save. The JSON body is bound as SimpleSettingImpl objects and copied into a
	 * List<Setting> for the helper; the force query parameter defaults to false.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@POST
	@Path("/{moduleId}")
	@BpcUserSessionRequired
	public Response setModuleConfiguration(
				@PathParam("moduleId") String moduleId, List<SimpleSettingImpl> simpleSettings,
				@QueryParam("force") @DefaultValue("false") boolean force,
				@Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("setModuleConfiguration moduleId="+moduleId);
		try {
			// A missing body makes the ArrayList copy throw NullPointerException, which the catch
			// turns into an error response before the helper's own null check can run.
			List<Setting> settings = new ArrayList<>( simpleSettings );
			ModuleManager moduleManager = moduleManagerTracker.getService();
			EventManager eventManager = eventManagerTracker.getService();
			return _setModuleConfiguration( moduleId, settings, force, userSession, hh, moduleManager, eventManager );
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Set module configuration failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	/**
	 * Saves module or instance settings; the optional instanceType query parameter is used only
	 * when the instance path is taken.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@POST
	@Path("/{moduleId}/{moduleInstanceId}")
	@BpcUserSessionRequired
	public Response setModuleInstanceConfiguration(
				@PathParam("moduleId") String moduleId,
				@PathParam("moduleInstanceId") String moduleInstanceId,
				@QueryParam("instanceType") String instanceType,
				@QueryParam("force") @DefaultValue("false") boolean force,
				List<SimpleSettingImpl> simpleSettings,
				@Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("setModuleInstanceConfiguration moduleId="+moduleId+", moduleInstanceId="+moduleInstanceId+", instanceType="+instanceType);
		try {
			List<Setting> settings = new ArrayList<>( simpleSettings );
			ModuleManager moduleManager = moduleManagerTracker.getService();
			EventManager eventManager = eventManagerTracker.getService();
			// Exact, case-sensitive match: "noinstance" saves module settings, while any other
			// value, even "NoInstance", is treated as an instance ID.
			if ( "noinstance".equals(moduleInstanceId) ) {
				return _setModuleConfiguration( moduleId, settings, force, userSession, hh, moduleManager, eventManager );
			} else {
				return _setModuleInstanceConfiguration( moduleId, moduleInstanceId, instanceType, force, settings, userSession, hh, moduleManager, eventManager );
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Set module instance configuration failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	/**
	 * Deletes one setting, identified by name in the path, from either the module or one of its
	 * instances.
	 */
	@DELETE
	@Path("/{moduleId}/{moduleInstanceId}/settings/{settingName}")
	@BpcUserSessionRequired
	public Response deleteModuleSetting(
				@PathParam("moduleId") String moduleId,
				@PathParam("moduleInstanceId") String moduleInstanceId,
				@PathParam("settingName") String settingName,
				@Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("deleteModuleSetting moduleId="+moduleId+", moduleInstanceId="+moduleInstanceId);
		try {
			moduleId = cleanUpModuleId( moduleId );
			
			ModuleManager moduleManager = moduleManagerTracker.getService();
			de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);
			
			if ( !userSession.hasLoadModuleRight( module ) ) {
				throw new ModuleNotFoundException(moduleId);
			}
			
			// If an instance ID is given, the setting belongs to that module instance instead of the module itself
			if ( module instanceof InstantiableModule && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId) ) {
				// From here on, the module variable refers to the instance, so the lookup, rights
				// check and removal below act on the instance's configuration; a non-instantiable
				// module ignores the instance ID and deletes from the module itself.
				module = ((InstantiableModule)module).getModuleInstanceById(moduleInstanceId);
				if ( !userSession.hasUseModuleInstanceRight( (ModuleInstance)module ) ) {
					throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
				}
			}
			
			// The setting is looked up by name in the current configuration; an unknown name
			// throws SettingNotFoundException before any backup or removal.
			Setting targetSetting = module.getConfiguration().getSetting(settingName);
			if ( targetSetting == null ) {
				throw new SettingNotFoundException(moduleId, settingName);
			}
			// Write access is checked against the stored setting, not against client input.
			if ( !userSession.hasWriteAccessToSetting(module, targetSetting) ) {
				throw new SettingException( CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "Not allowed to delete the setting of module '${moduleId}'.", MapUtil.mapOf("moduleId",moduleId));
			}
			
			// Backup the bpc-configuration index if configured before the setting is deleted
			{
				CoreModule coreModule = (CoreModule) moduleManager.getModuleById( "_core" );
				// The backup decision is made for just this one setting, wrapped in a singleton
				// list.
				if ( coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() && coreModule.isBpcConfigurationIndexBackupNecessary(Collections.singletonList(targetSetting)) ) {
					coreModule.createBpcConfigurationSnapshot( userSession );
				}
			}	
			
			// Removal, audit and broadcast happen in deleteSetting.
			deleteSetting(userSession, module, targetSetting);
			
			// Only an instance triggers the parent module's update callback; deleting a
			// module-level setting makes no such call.
			if ( module instanceof ModuleInstance ) {
				ModuleInstance moduleInstance = (ModuleInstance)module;
				moduleInstance.getParentModule().moduleInstanceUpdated(moduleInstance);
			}
			
			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Delete module setting failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	/**
	 * Deletes several settings listed in the JSON body, with the same module-or-instance choice as
	 * the single delete.
	 */
	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/{moduleId}/{moduleInstanceId}/settings")
	@BpcUserSessionRequired
	public Response deleteModuleSettings(
				@PathParam("moduleId") String moduleId,
				@PathParam("moduleInstanceId") String moduleInstanceId,
				List<SimpleSettingImpl> simpleSettings,
				@Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("deleteModuleSettings moduleId="+moduleId+", moduleInstanceId="+moduleInstanceId);
		try {
			moduleId = cleanUpModuleId( moduleId );
			
			// A missing body fails here with NullPointerException and ends in the error response.
			List<Setting> settings = new ArrayList<>( simpleSettings );
			
			ModuleManager moduleManager = moduleManagerTracker.getService();
			de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);
			
			if ( !userSession.hasLoadModuleRight( module ) ) {
				throw new ModuleNotFoundException(moduleId);
			}
			
			// If an instance ID is given, the settings belong to that module instance instead of the module itself
			if ( module instanceof InstantiableModule && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId) ) {
				module = ((InstantiableModule)module).getModuleInstanceById(moduleInstanceId);
				if ( !userSession.hasUseModuleInstanceRight( (ModuleInstance)module ) ) {
					throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
				}
			}
			
			// Access is checked for the whole list up front, so a forbidden entry stops the
			// request before any deletion.
			if ( !userSession.hasWriteAccessToSettings(module, settings) ) {
				throw new SettingException( CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "Not allowed to delete the setting(s) of module '${moduleId}'.", MapUtil.mapOf("moduleId",moduleId));
			}
			
			// Backup the bpc-configuration index if configured before the settings are deleted
			{
				CoreModule coreModule = (CoreModule) moduleManager.getModuleById( "_core" );
				// The backup decision covers all listed settings at once, and the snapshot is
				// taken before the first removal.
				if ( coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() && coreModule.isBpcConfigurationIndexBackupNecessary(settings) ) {
					coreModule.createBpcConfigurationSnapshot( userSession );
				}
			}
			
			// Settings are removed one at a time with no existence check here; if one removal
			// throws, those already removed stay removed and the catch returns an error.
			for ( Setting setting : settings ) {
				deleteSetting( userSession, module, setting);
			}
			
			// The parent's update callback runs once after all removals, not once per setting.
			if ( module instanceof ModuleInstance ) {
				ModuleInstance moduleInstance = (ModuleInstance)module;
				moduleInstance.getParentModule().moduleInstanceUpdated(moduleInstance);
			}
			
			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Delete module setting failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	/**
	 * Deletes an existing instance after load, use and delete rights have been checked in that
	 * order.
	 */
	@DELETE
	@Path("/{moduleId}/{moduleInstanceId}")
	@BpcUserSessionRequired
	public Response deleteModuleInstance(
				@PathParam("moduleId") String moduleId,
				@PathParam("moduleInstanceId") String moduleInstanceId,
				@Context UserSession userSession, @Context HttpHeaders hh ) {
		LOG.info("deleteModuleInstance moduleId="+moduleId+", moduleInstanceId="+moduleInstanceId);
		try {
			moduleId = cleanUpModuleId( moduleId );
			ModuleManager moduleManager = moduleManagerTracker.getService();
			EventManager eventManager = eventManagerTracker.getService();
			
			de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);
			
			if ( !userSession.hasLoadModuleRight( module ) ) {
				throw new ModuleNotFoundException(moduleId);
			}
			
			if ( !(module instanceof InstantiableModule) ) {
				throw new ModuleNotInstantiableException(moduleId);
			}
			InstantiableModule instantiableModule = (InstantiableModule)module;
			
			ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(moduleInstanceId);
			
			if ( !userSession.hasUseModuleInstanceRight(moduleInstance) ) {
				throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
			}
			// A missing delete right is also reported as ModuleInstanceNotFoundException,
			// indistinguishable from an unknown instance.
			if ( !userSession.hasDeleteModuleInstancesRight(moduleInstance) ) {
				throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
			}
			
			// Backup the bpc-configuration index if configured before the instance is deleted
			{
				CoreModule coreModule = (CoreModule) moduleManager.getModuleById( "_core" );
				// Unlike the setting paths, this snapshot depends only on backups being enabled,
				// not on which settings are affected.
				if ( coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() ) {
					coreModule.createBpcConfigurationSnapshot( userSession );
				}
			}
			
			// The instance is deleted before the audit entry; its name is read afterwards through
			// getModuleInstanceName, which returns "" if reading it throws.
			moduleInstance.deleteInstance();
			
			UserAuditLog.info( userSession, "ModuleInstanceDeleted", "Module instance '"+getModuleInstanceName(moduleInstance)+"' ("+moduleInstanceId+") of module '"+module.getModuleName()+"' ("+module.getModuleId()+") deleted" );
			
			// As on create and update, the owning module is notified first, then the event is
			// broadcast.
			instantiableModule.moduleInstanceDeleted(moduleInstance);
			eventManager.broadcast().moduleInstanceDeleted(moduleId, moduleInstanceId);
			
			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Delete module instance failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	/**
	 * Runs a connection test for an existing instance with client-supplied test data, after load
	 * and use rights have been checked.
	 */
	@POST
	@Path("/test/{moduleId}/{moduleInstanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures( serializationEnable = SerializationFeature.INDENT_OUTPUT ) // Pretty JSON output
	@BpcUserSessionRequired
	public Response testModuleInstance(
				@PathParam("moduleId") String moduleId,
				@PathParam("moduleInstanceId") String moduleInstanceId,
				@Context UriInfo uriInfo,
				@Context UserSession userSession, @Context HttpHeaders hh,
				Map<String,Object> testData ) {
		LOG.info("testModuleInstance moduleId="+moduleId+", moduleInstanceId="+moduleInstanceId);
		try {
			moduleId = cleanUpModuleId( moduleId );
			
			// Request context is added to the body under three reserved keys, so the test code can
			// reach it; a client value under the same key is overwritten, and a missing body fails
			// here with NullPointerException.
			testData.put("___uriInfo___", uriInfo);
			testData.put("___userSession___", userSession);
			testData.put("___httpHeaders___", hh);
			
			ModuleManager moduleManager = moduleManagerTracker.getService();
			
			de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);
			
			if ( !userSession.hasLoadModuleRight( module ) ) {
				throw new ModuleNotFoundException(moduleId);
			}
			
			if ( !(module instanceof InstantiableModule) ) {
				throw new ModuleNotInstantiableException(moduleId);
			}
			InstantiableModule instantiableModule = (InstantiableModule)module;
			
			ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(moduleInstanceId);
			
			if ( !userSession.hasUseModuleInstanceRight(moduleInstance) ) {
				throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
			}
			
			// Success is a bare 200; any failure of the test must surface as an exception, which
			// the catch turns into an error response.
			moduleManager.performConnectionTest(moduleInstance, testData);
			
			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Connection testing the module instance failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}

	
	/**
	 * Returns the JSON schema file named by a module setting's default definition. Only a session
	 * is required; no module rights are checked.
	 */
	@GET
	@Path("/jsonschema/{moduleId}/{setting}")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures( serializationEnable = SerializationFeature.INDENT_OUTPUT ) // Pretty JSON output
	@BpcUserSessionRequired
	public Response getJsonSchema(
				@PathParam("moduleId") String moduleId,
				@PathParam("setting") String settingName,
				@Context UserSession userSession, @Context HttpHeaders hh
			){
		LOG.info("getJsonSchema moduleId="+moduleId+", settingName="+settingName);
		
		try{
			// Unlike most handlers, the module ID is not passed through cleanUpModuleId here.
			de.solnotor.bpc.api.Module module = moduleManagerTracker.getService().getModuleById(moduleId);

			// The schema comes from the module's default configuration, not its current one, so
			// the schema is available even if the setting was never stored.
			ModuleConfiguration defaultModuleConfiguration = module.getDefaultConfiguration();
			if ( defaultModuleConfiguration == null ) {
				throw new ModuleConfigurationNotFoundException( "The module '${module}' does not have a default configuration.", MapUtil.mapOf("module",moduleId) );
			}
			
			Setting setting = defaultModuleConfiguration.getSetting(settingName);
			if ( setting == null ) {
				throw new SettingNotFoundException(moduleId, settingName);
			}
			
			// The custom field "_schema" holds the file path inside the module's bundle; null or
			// empty means the setting has no schema.
			String jsonSchemaFile = setting.getCustomFields().getStringValue( "_schema" );
			if ( StringUtil.isNullOrEmpty(jsonSchemaFile) ){
				throw new SettingException( CoreErrorCode.MODULE_SETTING_INVALID, "The setting '${setting}' of module '${module} does not have a JSON schema.", MapUtil.mapOf("module",moduleId, "setting",settingName));
			}
			
			// A null result, such as a file that could not be loaded, is reported as an invalid
			// setting naming the schema path.
			Map<String,Object> jsonSchema = JsonDefaultsUtil.loadJsonFileAsMap( module.getModuleBundle(),jsonSchemaFile );
			if ( jsonSchema == null ) {
				throw new SettingException( CoreErrorCode.MODULE_SETTING_INVALID, "Failed to load the JSON schema (${schema}) from setting '${setting} of module '${module}.", MapUtil.mapOf("module",moduleId, "setting",settingName, "schema",jsonSchemaFile ) );
			}
			
	 		return Response.ok(jsonSchema).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Getting the requested JSON schema failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	/**
	 * Same as the module variant, but the setting is looked up in the default configuration for
	 * the given instance type.
	 */
	@GET
	@Path("/jsonschema/{moduleId}/{instanceType}/{setting}")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures( serializationEnable = SerializationFeature.INDENT_OUTPUT ) // Pretty JSON output
	@BpcUserSessionRequired
	public Response getJsonSchema(
				@PathParam("moduleId") String moduleId,
				@PathParam("instanceType") String instanceType,
				@PathParam("setting") String settingName,
				@Context UserSession userSession, @Context HttpHeaders hh
			){
		LOG.info("getJsonSchema moduleId="+moduleId+", instanceType="+instanceType+", settingName="+settingName);
		
		try{
			de.solnotor.bpc.api.Module module = moduleManagerTracker.getService().getModuleById(moduleId);
			
			// A module that is not instantiable is reported here as ModuleNotFoundException rather
			// than ModuleNotInstantiableException.
			if ( !( module instanceof InstantiableModule ) ) {
				throw new ModuleNotFoundException( moduleId );
			}
			InstantiableModule instantiableModule = (InstantiableModule)module;

			// A null default configuration for the instance type, for example an unsupported type,
			// ends in ModuleConfigurationNotFoundException.
			ModuleConfiguration defaultModuleInstanceConfiguration = instantiableModule.getDefaultInstanceConfiguration(instanceType);
			if ( defaultModuleInstanceConfiguration == null ) {
				throw new ModuleConfigurationNotFoundException( "The instantiable module '${module}' does not have a default instance configuration.", MapUtil.mapOf("module",moduleId, "instanceType",instanceType) );
			}
			
			Setting setting = defaultModuleInstanceConfiguration.getSetting(settingName);
			if ( setting == null ) {
				throw new SettingNotFoundException(moduleId, settingName);
			}
			
			String jsonSchemaFile = setting.getCustomFields().getStringValue( "_schema" );
			if ( StringUtil.isNullOrEmpty(jsonSchemaFile) ){
				throw new SettingException( CoreErrorCode.MODULE_SETTING_INVALID, "The setting '${setting}' of module '${module} and the instance type '${instanceType}' does not have a JSON schema.", MapUtil.mapOf("module",moduleId, "instanceType",instanceType, "setting",settingName));
			}
			
			// The schema file is loaded from the module's own bundle, as in the module variant.
			Map<String,Object> jsonSchema = JsonDefaultsUtil.loadJsonFileAsMap( instantiableModule.getModuleBundle(), jsonSchemaFile);
			if ( jsonSchema == null ) {
				throw new SettingException( CoreErrorCode.MODULE_SETTING_INVALID, "Failed to load the JSON schema (${schema}) from setting '${setting} of module '${module} and instance type '${instanceType}'.", MapUtil.mapOf("module",moduleId, "instanceType",instanceType, "setting",settingName, "schema",jsonSchemaFile ) );
			}
			
	 		return Response.ok(jsonSchema).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Getting the requested JSON schema failed.", ex);
			return ErrorResponse.forException( ex )
					.languageFrom( hh )
					.usingTracker( errorResponseServiceTracker )
					.build();
		}
	}
	
	// Returns the module ID unchanged
	private String cleanUpModuleId( String moduleId ) {
		// Called first by the read and write helpers and by the delete and test handlers;
		// getNewModuleInstanceId and both getJsonSchema variants skip it.
		return moduleId;
	}
	
	/**
	 * Removes one setting and records it. Module and instance settings produce different audit
	 * event names and broadcasts.
	 */
	private void deleteSetting(UserSession userSession, de.solnotor.bpc.api.Module module, Setting setting ) throws SettingException, ServiceNotFoundException {
		LOG.log(Level.FINEST, "deleteSetting");
		
		String settingName = setting.getName();
		String moduleId = module.getModuleId();
		
		// Removal happens before the audit entry, so the entry carries only the masked removed
		// setting as old value and null as new value.
		module.getConfiguration().removeSetting(setting);
		
		// The event manager is fetched per call, so deleting several settings looks it up once for
		// each setting.
		EventManager eventManager = eventManagerTracker.getService();
		
		if ( !(module instanceof ModuleInstance) ) {
			UserAuditLog.info( userSession, "ModuleSettingDeleted", "Setting of module '"+module.getModuleName()+"' ("+module.getModuleId()+") deleted: "+settingName,
					JsonUtil.getInstance().convertPojoToJsonString( new MaskPasswords().maskPasswords(Collections.singletonList(setting)), null),
					null );
			eventManager.broadcast().moduleSettingDeleted(moduleId, settingName);
		} else {
			// For an instance, moduleId holds the instance's own ID and parentModuleId the owning
			// module's; for example, deleting "url" from instance "c1" broadcasts the parent's ID,
			// "c1", the instance type and "url".
			String parentModuleId = ((ModuleInstance)module).getParentModule().getModuleId();
			UserAuditLog.info( userSession, "ModuleInstanceSettingDeleted", "Setting of module instance '"+getModuleInstanceName((ModuleInstance)module)+"' ("+moduleId+") and module '"+module.getModuleName()+"' ("+parentModuleId+") deleted: "+settingName,
					JsonUtil.getInstance().convertPojoToJsonString( new MaskPasswords().maskPasswords(Collections.singletonList(setting)), null),
					null );
			eventManager.broadcast().moduleInstanceSettingDeleted(parentModuleId, moduleId, ((ModuleInstance)module).getInstanceType(), settingName);
		}
	}
	
	
	/**
	 * Never throws: any failure, such as a null instance or a configuration that cannot be read,
	 * yields the empty string.
	 */
	public static String getModuleInstanceName( ModuleInstance moduleInstance ) {
		try {
			return getModuleInstanceName( moduleInstance.getConfiguration() );
		} catch (Exception ex) {
			return "";
		}
	}
	
	public static String getModuleInstanceName( ModuleConfiguration moduleInstanceConfiguration ) {
		try {
			// Takes the value of the setting "module_name"; if that setting is missing, the
			// resulting NullPointerException yields "", while a setting whose value is null yields
			// the text "null" through String.valueOf.
			return String.valueOf( moduleInstanceConfiguration.getSetting("module_name").getValue() );
		} catch (Exception ex) {
			return "";
		}
	}
	
}

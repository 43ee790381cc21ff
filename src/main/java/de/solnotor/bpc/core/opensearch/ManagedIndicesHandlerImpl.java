package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Helper for handling the managed indices in the BPC.
 */
public class ManagedIndicesHandlerImpl implements ManagedIndicesHandler {

  private static final Logger LOG = Logger
      .getLogger(ManagedIndicesHandlerImpl.class.getName());

  private final BundleContext bundleContext;
  private final OpenSearchService oss;

  /**
   * Constructor
   * 
   * @param bundleContext The bundle context to use
   * @param oss           The {@link OpenSearchService} related to this
   *                      {@link ManagedIndicesHandler}
   */
  public ManagedIndicesHandlerImpl(BundleContext bundleContext, OpenSearchService oss) {
    this.bundleContext = bundleContext;
    this.oss = oss;
  }

  /**
   * @return The bundle context
   */
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public Map<String, Map<String, Object>> getManagedIndexConfigsFromAllBpcBackendBundles() {
    LOG.info("getManagedIndexConfigsFromAllBpcBackendBundles");

    // Keys are compared exactly. A later file or bundle with the same name replaces an earlier
    // entry, following the order returned by getBundles().
    Map<String, Map<String, Object>> result = new HashMap<>();

    // Iterate all bundles and find all the managed_indices.json files
    if (bundleContext != null) {
      for (Bundle bundle : bundleContext.getBundles()) {

        // Get index configuration files from BPC backend bundles
        if (BpcBundleUtil.isBpcBackendBundle(bundle)) {
          Set<URL> urlsToManagedIndicesFiles = BpcBundleUtil.getFilesInBundle(bundle,
              "managed_indices.json");
          if (!urlsToManagedIndicesFiles.isEmpty()) {
            for (URL urlToManagedIndicesFile : urlsToManagedIndicesFiles) {
              String filePath = urlToManagedIndicesFile.getFile();
              Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle,
                  filePath);
              if (managedIndicesConfigMap != null && managedIndicesConfigMap.containsKey("managedIndices")) {

                // Iterate all "managedIndices" objects in the configuration
                @SuppressWarnings("unchecked") List<Map<String, Object>> managedIndices = (List<Map<String, Object>>)
                    managedIndicesConfigMap.get("managedIndices");
                for (Map<String, Object> indexConfiguration : managedIndices) {
                  String indexAlias = (String) indexConfiguration.get("name");
                  // Entries without a name are ignored.
                  if (indexAlias != null) {
                    result.put(indexAlias, indexConfiguration);
                  }
                }
              }
            }
          }
        }

      }
    }

    return result;
  }

  @Override
  public Map<String, Object> getManagedIndexConfigFromAllBpcBackendBundles(String indexAliasName) {
    LOG.info("getManagedIndexConfigFromAllBpcBackendBundles indexAliasName=" + indexAliasName);

    if (StringUtil.isNullOrEmpty(indexAliasName)) {
      // Returns null for a null or empty name without scanning any bundle.
      return null;
    }

    // Iterate all bundles and find all the managed_indices.json files
    for (Bundle bundle : bundleContext.getBundles()) {

      // Get index configuration files from BPC backend bundles
      if (BpcBundleUtil.isBpcBackendBundle(bundle)) {
        Set<URL> urlsToManagedIndicesFiles = BpcBundleUtil.getFilesInBundle(bundle,
            "managed_indices.json");
        if (!urlsToManagedIndicesFiles.isEmpty()) {
          for (URL urlToManagedIndicesFile : urlsToManagedIndicesFiles) {
            String filePath = urlToManagedIndicesFile.getFile();
            Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);
            Map<String, Object> managedIndexConfigMap = getManagedIndexConfig(indexAliasName,
                managedIndicesConfigMap);
            // The first matching file wins, in getBundles() order. Exact and wildcard matches
            // count the same here.
            if (managedIndexConfigMap != null) {

              // Bundle with the index configuration found, return it
              return managedIndexConfigMap;
            }
          }
        }
      }

    }

    return null;
  }

  /**
   * Returns the managed index configuration from the "managed_indices.json" resource
   * file for the provided index alias name from its JSON content.
   *
   * @param indexAliasName         The name of the index for which to get the managed
   *                               index config
   * @param managedIndicesConfigMap The index configuration object map
   * @return The index config
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> getManagedIndexConfig(String indexAliasName, Map<String, Object> managedIndicesConfigMap) {
    LOG.info("getManagedIndexConfig indexAliasName=" + indexAliasName + ", managedIndicesConfigMap=...");
    if (managedIndicesConfigMap != null && managedIndicesConfigMap.containsKey("managedIndices")) {

      // Iterate all "managedIndices" objects in the configuration from the provided bundle and
      // find the configuration with the index name
      List<Map<String, Object>> managedIndices = (List<Map<String, Object>>) managedIndicesConfigMap
          .get("managedIndices");
      // The whole list is checked for a case-insensitive exact match before any wildcard entry is
      // tried. So an exact entry wins even if a wildcard entry comes first.
      for (Map<String, Object> indexConfiguration : managedIndices) {
        String name = (String) indexConfiguration.get("name");
        if (name != null && name.equalsIgnoreCase(indexAliasName)) {
          return indexConfiguration;
        }
      }

      // Iterate all "managedIndices" objects in the configuration from the provided bundle and
      // find the configuration where the indexAlias start with the name
      for (Map<String, Object> indexConfiguration : managedIndices) {
        String name = (String) indexConfiguration.get("name");
        if (name != null && name.endsWith("-*")) {
          // Only the trailing "*" is removed. Example: "bpc-log-*" gives the prefix "bpc-log-",
          // which matches "bpc-log-x" but not "bpc-log". This comparison is case-sensitive, and
          // indexAliasName must be non-null here.
          String prefix = name.substring(0, name.length() - 1);
          if (indexAliasName.startsWith(prefix)) {
            return indexConfiguration;
          }
        }
      }

    }
    return null;
  }

  /**
   * Returns the managed index configuration from the "managed_indices.json" resource
   * file for the provided index alias name from its JSON content from the core bundle.
   *
   * @param indexAliasName The name of the index for which to get the managed
   *                       index config
   * @return The index config
   */
  private Map<String, Object> getManagedIndexConfigFromCoreBundle(String indexAliasName) {
    LOG.info("getManagedIndexConfigFromCoreBundle indexAliasName=" + indexAliasName);

    // Get the index configuration from the "managed_indices.json" file in the core bundle
    Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap("managed_indices.json");
    return getManagedIndexConfig(indexAliasName, managedIndicesConfigMap);
  }

  @Override
  public boolean isManagedIndex(String indexAliasName) {
    Map<String, Object> indexConfiguration = getManagedIndexConfigFromCoreBundle(indexAliasName);
    return (indexConfiguration != null);
  }

  @Override
  public String createManagedIndex(String indexAliasName) throws OpenSearchRelatedException {
    LOG.info("createManagedIndex indexAliasName=" + indexAliasName);
    return createManagedIndex(indexAliasName, null, true);
  }

  @Override
  @SuppressWarnings("unchecked")
  public String createManagedIndex(String indexAliasName, String indexName, boolean addAlias)
      throws OpenSearchRelatedException {
    LOG.info("createManagedIndexWithoutAlias indexAliasName=" + indexAliasName + ", indexName=" + indexName
        + ", addAlias=" + addAlias);
    Map<String, Object> indexConfiguration = getManagedIndexConfigFromCoreBundle(indexAliasName);
    Map<String, Object> settings = null;
    if (indexConfiguration != null && indexConfiguration.containsKey("settings")) {
      settings = (Map<String, Object>) indexConfiguration.get("settings");
    }
    if (settings == null) {
      // Settings fall back to the service defaults when they are missing. Mappings have no
      // fallback and may be passed as null.
      settings = oss.getDefaultIndexCreationSettings();
    }
    Map<String, Object> mappings = null;
    if (indexConfiguration != null && indexConfiguration.containsKey("mappings")) {
      mappings = (Map<String, Object>) indexConfiguration.get("mappings");
    }
    // With addAlias false, no alias name is given to the index creation.
    return oss.createIndex(addAlias ? indexAliasName : null, indexName, settings, mappings);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void prepareManagedIndices(Map<String, Object> managedIndicesConfigMap) throws OpenSearchRelatedException {
    LOG.info("prepareManagedIndices managedIndicesConfigMap=...");

    // Check if the config provides managed indices configuration
    if (managedIndicesConfigMap != null && managedIndicesConfigMap.containsKey("managedIndices")) {

      // Iterate all "managedIndices" objects in the configuration for the module
      List<Map<String, Object>> managedIndices = (List<Map<String, Object>>) managedIndicesConfigMap
          .get("managedIndices");
      for (Map<String, Object> indexConfiguration : managedIndices) {

        // If the "create_on_start" flag is not set or set to TRUE create the index, else skip
        // it
        if (!indexConfiguration.containsKey("create_on_start") || //
            indexConfiguration.get("create_on_start").equals(Boolean.TRUE)) {

          // Ensure that there is not already an alias or index with the name of the index
          String aliasName = (String) indexConfiguration.get("name");
          // Creation is skipped when a concrete index with this name exists or any index already
          // carries it as alias. Entries without a name are also skipped.
          if (aliasName != null && !oss.existsIndex(aliasName) && oss.getIndexNamesWithAlias(aliasName)
              .size() == 0) {

            // Create the index with the configured settings and / or mappings
            LOG.finest("No index or alias with name " + aliasName + " found. Create index now.");
            // Unlike createManagedIndex, missing settings are passed as null here and not replaced
            // by the default settings.
            Map<String, Object> mappings = (Map<String, Object>) indexConfiguration.get("mappings");
            Map<String, Object> settings = (Map<String, Object>) indexConfiguration.get("settings");
            oss.createIndex(aliasName, settings, mappings);

          } else {
            // If the index exists skip its creation
            LOG.info("Skip creation of existing index or alias " + aliasName);
          }
        }
      }
    }
  }

}

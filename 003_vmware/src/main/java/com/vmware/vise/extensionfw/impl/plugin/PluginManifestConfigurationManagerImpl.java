package com.vmware.vise.extensionfw.impl.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants;
import com.vmware.vise.extensionfw.RemotePluginRegistry;
import com.vmware.vise.extensionfw.impl.remote.PluginServerThumbprintAlgorithm;
import com.vmware.vise.extensionfw.impl.remote.RemotePluginInstance;
import com.vmware.vise.extensionfw.impl.remote.RemotePluginServerInfo;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;

import java.io.IOException;

/**
 * Reads a remote plug-in's configuration (the {@code configuration} object of
 * its manifest) from the manifest, {@code plugin.json} at the manifest URL that
 * the plug-in's extension registers with the session's manager servers, at each
 * call; the server is trusted by the server's trust store or by the thumbprint
 * the extension registers. The SAML token push hook is the configuration's
 * {@code samlHokTokenPushHook}.
 */
public class PluginManifestConfigurationManagerImpl implements PluginManifestConfigurationManager {
   private static final String MANIFEST_FILE = "/" + PluginMigratorConstants.PLUGIN_JSON_FILE;
   private static final String CONFIGURATION = "configuration";
   private static final String SAML_HOK_TOKEN_PUSH_HOOK = "samlHokTokenPushHook";
   private static final int TIMEOUT_MILLIS = 10000;

   private final RemotePluginRegistry _pluginRegistry;
   private final KeystoreService _keystoreService;

   public PluginManifestConfigurationManagerImpl(RemotePluginRegistry pluginRegistry,
         KeystoreService keystoreService) {
      _pluginRegistry = pluginRegistry;
      _keystoreService = keystoreService;
   }

   /**
    * @throws IllegalStateException when the manifest cannot be read
    */
   @Override
   public String samlHokTokenPushHook(IdVersionPair pluginRef) {
      JsonNode hook = readConfiguration(pluginRef).get(SAML_HOK_TOKEN_PUSH_HOOK);
      return hook != null && hook.isTextual() ? hook.asText() : null;
   }

   private JsonNode readConfiguration(IdVersionPair pluginRef) {
      RemotePluginInstance instance = _pluginRegistry.getRemotePluginInstanceByRef(pluginRef.toString());
      if (instance == null) {
         throw new IllegalStateException("No manager server of the session registers the plug-in "
               + pluginRef);
      }
      RemotePluginServerInfo server = instance.getPluginManifestServerInfo();
      String url = server.url.getBasePluginUrl() + MANIFEST_FILE;
      SSLBuilder ssl = new SSLBuilder().addTrustStore(_keystoreService.getKeyStore())
            .socketConnectionTimeout(TIMEOUT_MILLIS).socketReadTimeout(TIMEOUT_MILLIS);
      if (server.thumbprint != null) {
         ssl.thumbprint(server.thumbprint).thumbprintAlgorithm(
               PluginServerThumbprintAlgorithm.detect(server.thumbprint).algorithmName());
      }
      try {
         return new ObjectMapper().readTree(ssl.buildHttpClient().executeMethod(url, null, null))
               .path(CONFIGURATION);
      } catch (IOException | RuntimeException e) {
         throw new IllegalStateException("Cannot read the manifest " + url + " of the plug-in "
               + pluginRef, e);
      }
   }
}

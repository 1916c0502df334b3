package com.vmware.vise.extensionfw.impl.plugin;

import com.vmware.vise.util.IdVersionPair;

/**
 * Reads the configuration that remote plug-ins give in their manifests.
 */
public interface PluginManifestConfigurationManager {

   /**
    * @return the path (relative to the plug-in server's base URL) of the
    *       plug-in's SAML token push hook, null when its manifest names none
    */
   String samlHokTokenPushHook(IdVersionPair pluginRef);
}

package com.vmware.vise.plugin.registration;

import java.util.List;

/**
 * Registers extensions with manager servers.
 */
public interface VcExtensionRegistrar {

   /**
    * Registers (or updates) the extensions with each of the manager servers.
    */
   void registerExtensions(String[] targetVcGuids, List<VcExtension> extensions);
}

package com.vmware.vsphere.vcde.vspheremgmt.vim;

import java.util.concurrent.Future;

/**
 * Defines the interface for VC extension manager.
 */
public interface VcExtensionManager {

   /**
    * Register an extension plugin.
    *
    * @param extensionKey
    * The extension key.
    * @return the Future for the registration.
    */
   Future<Void> registerExtension(String extensionKey);
}

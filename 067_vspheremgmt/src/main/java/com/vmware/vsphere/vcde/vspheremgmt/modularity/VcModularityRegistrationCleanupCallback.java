package com.vmware.vsphere.vcde.vspheremgmt.modularity;

/**
 * Invoked from VcModularityManager.cleanup when the modularity servlet is destroyed.
 */
public interface VcModularityRegistrationCleanupCallback {
   void cleanup();
}

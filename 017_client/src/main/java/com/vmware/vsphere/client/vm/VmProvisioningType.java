package com.vmware.vsphere.client.vm;

/**
 * VM provisioning type
 * e.g: Clone VM, Deploy VM etc.
 */
public enum VmProvisioningType {
   /**
    * Reordering these constants changes their ordinal() values.
    */
   editVm,
   createVmFromScratch,
   cloneVmToVm,
   cloneVmToTemplate,
   cloneTemplateToVm,
   deployVmFromVmtx,
   cloneVmToLibrary,
   cloneTemplateToTemplate,
   convertTemplateToVm,
}

package com.vmware.vsphere.client.vm;

import com.vmware.vise.core.model.data;

/**
 * This set of parameters describe the possible provisioning types for creating VMs.
 * Each type is supported by a corresponding wizard. Also, each type needs some specific
 * context (e.g. parent VM or template) in order to make all needed steps.
 */
@data
public enum VmProvisioningType {

   // Edit Virtual Machine wizard (note that it doesn't need context, because the proper context
   // is available in the parent data and it is passed to the wizard from the outside).
   editVm,

   // Create Virtual Machine wizard initialized directly
   createVmFromScratch,

   // Create Virtual Machine wizard initialized with VM context
   cloneVmToVm,

   // Create Virtual Machine wizard initialized with VM context
   cloneVmToTemplate,

   // Deploy VM wizard initialized with template context
   cloneTemplateToVm,

   // Clone to Template wizard initialized with template context
   cloneTemplateToTemplate,

   // Convert Template wizard initialized with template context
   convertTemplateToVm;
}

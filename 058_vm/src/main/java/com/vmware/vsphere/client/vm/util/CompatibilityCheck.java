package com.vmware.vsphere.client.vm.util;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vsphere.client.vm.VmProvisioningType;

/**
 * DataObject representing the params which will be used by the Compatibility check for VM.
 */

@data
public class CompatibilityCheck extends DataObjectImpl {

   public ManagedObjectReference targetRef;
   public ManagedObjectReference folderRef;
   public VmProvisioningType vmProvisioningType;
   public String vmName;

   /**
    * The only optional field; the other three are required by the data model.
    */
   @optional
   public ManagedObjectReference datastoreRef;

}

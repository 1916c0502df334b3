package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vise.core.model.data;

/**
 * VM Profile Assignment Spec used from UpdateVmAction during VM creation.
 */
@data
public class VmProfileAssignmentSpec extends DataObjectImpl {

   /**
    * Serialization version. Per-disk profiles travel inside vmConfigSpec rather than as separate
    * fields.
    */
   private static final long serialVersionUID = 1L;

   // Contains datastore path and profile for each disk/vmConfigFile of the VM.
   public ConfigSpec vmConfigSpec;
}

package com.vmware.vsphere.client.vm.ft;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

/**
 * Class containing parameters for creating a secondary VM.
 */
@data
public class VmCreateSecondarySpec extends DataObjectImpl {
   /**
    * Kept at 1 for serialization compatibility. Every field is optional; if useCptFt is never set
    * it stays false, the Java default.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The host on which a secondary VM should be created.
    */
   @optional
   public ManagedObjectReference host;

   /**
    * A flag indicating the usage of checkpointless fault tolerance for this VM.
    */
   @optional
   public boolean useCptFt;

   /**
    * Fault tolerance configuration specification for the secondary VM.
    */
   @optional
   public FaultToleranceConfigSpec configSpec;
}

package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.validateReturns;

/**
 * Vm migration placement. The spec specifies some input parameters for placing a VM.
 */
@data
@validateReturns("com.vmware.vim.binding.vim.cluster.PlacementResult")
public class VmPlacementSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * Vm being migrated
    */
   public ManagedObjectReference vm;

   /**
    * Relocate specification of the VM.
    */
   public RelocateSpec relocateSpec;

   /**
    * Priority of the vmotion
    */
   public VirtualMachine.MovePriority priority;
}

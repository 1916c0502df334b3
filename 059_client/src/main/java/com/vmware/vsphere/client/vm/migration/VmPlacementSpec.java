package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.validateReturns;

/**
 * Contains information needed for placing VM(s).
 */
@data
@validateReturns("com.vmware.vim.binding.vim.cluster.PlacementResult")
public class VmPlacementSpec extends DataObjectImpl {

   /**
    * SUID
    */
   private static final long serialVersionUID = 1L;

   /**
    *  The Managed Object Reference of the VM to be placed.
    */
   public ManagedObjectReference vm;
   
   /** 
    * The relocate spec describing the placement of the VM.
    */
   public RelocateSpec relocateSpec;
   
   
   /** 
    * The actual migration priority
    */
   public VirtualMachine.MovePriority priority;
}

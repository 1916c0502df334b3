package com.vmware.vsphere.client.h5.network.vm.migrate.specs;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model class to encapsulate the information on a list of vnics per VM.
 *
 */
@Dto
public class MigrateVmVnicsSpec {

   /**
    * The vm the virtual ethernet cards belongs to
    */
   public ManagedObjectReference vmRef;

   /**
    * The change version of the VM
    */
   public String vmChangeVersion;

   /**
    * The virtual ethernet cards array
    */
   public VirtualEthernetCard[] vnics;

}

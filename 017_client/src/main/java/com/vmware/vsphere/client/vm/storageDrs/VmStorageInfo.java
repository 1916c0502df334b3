package com.vmware.vsphere.client.vm.storageDrs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Storage placement of a VM: datastore, optional datastore cluster and SDRS flags. The flags are
 * boxed, so null differs from false.
 */
@Dto
public class VmStorageInfo {

   public ManagedObjectReference datastore;

   @optional
   public ManagedObjectReference datastoreCluster;

   /**
    * Indicates whether the vm is enabled for SDRS.
    */
   @optional
   public Boolean isSdrsEnabledForVm;

   /**
    * Indicates whether SDRS is enabled for the datastore cluster.
    */
   @optional
   public Boolean isSdrsEnabledForDsCluster;


}

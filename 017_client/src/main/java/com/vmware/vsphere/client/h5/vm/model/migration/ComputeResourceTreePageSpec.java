/*
 * Plain data carrier naming the VMs and compute resource for a migration tree page request.
 */
package com.vmware.vsphere.client.h5.vm.model.migration;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ComputeResourceTreePageSpec {
   public ManagedObjectReference[] vms;
   public ManagedObjectReference computeResource;
   public boolean isXvcMigration;
   public boolean isHotMigration;
   public boolean isBatchMigration;
   /**
    * Boxed Boolean, so it can be left null, unlike the primitive flags, which default to false.
    */
   public Boolean runXdrsCheck;
   public boolean fetchClusterName;
}

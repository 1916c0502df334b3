package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;
import com.vmware.vsphere.client.common.spbm.data.ReplicationGroupAssignmentInfo;
import com.vmware.vsphere.client.common.spbm.data.VmStorageProfileAssignmentsData;

import java.util.List;

/**
 * Only host and devices are marked optional. The disks, home datastore, replication group
 * assignments and policy assignments carry no such mark.
 */
@Dto
public class VmAdvancedStoragePageData {

   /**
    * The virtual disks of the VM
    */
   public VirtualDisk[] virtualDisks;

   /**
    * The home datastore
    */
   public ManagedObjectReference vmHomeDatastore;

   /**
    * The replication group assignments
    */
   public List<ReplicationGroupAssignmentInfo> vmReplicationGroupAssignments;

   /**
    * Storage policies assignments
    */
   public VmStorageProfileAssignmentsData storagePoliciesAssignments;

   /**
    * The host the VM is registered on
    */
   @optional
   public ManagedObjectReference host;

   /*
    * All virtual devices
    */
   @optional
   public VirtualDevice[] devices;
}

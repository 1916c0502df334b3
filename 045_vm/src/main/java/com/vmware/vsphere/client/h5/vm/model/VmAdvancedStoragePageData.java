package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.optional;
import com.vmware.vsphere.client.common.spbm.data.ReplicationGroupAssignmentInfo;
import com.vmware.vsphere.client.common.spbm.data.VmStorageProfileAssignmentsData;

import java.util.List;

/**
 * Contains model data for VM Advanced Storage page.
 */
@Dto
public class VmAdvancedStoragePageData {

   /**
    * List of VM Disks
    */
   public VirtualDisk[] virtualDisks;

   /**
    * Datastore where the VM is located.
    */
   public ManagedObjectReference vmHomeDatastore;

   /**
    * VM Replication Groups assignment info
    */
   public List<ReplicationGroupAssignmentInfo> vmReplicationGroupAssignments;

   /**
    * VM level storage policies assignment info
    */
   public VmStorageProfileAssignmentsData storagePoliciesAssignments;

   /**
    * Service side only optional parameter with the host of the VM
    */
   @optional
   public ManagedObjectReference host;

   /**
    * Service side only optional parameter with the VM devices
    */
   @optional
   public VirtualDevice[] devices;
}

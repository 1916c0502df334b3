/*
 * Query binding that reads, for one virtual machine, its fault tolerance compatibility result,
 * devices, datacenter, and three lists of datastores usable for fault tolerance.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("VirtualMachine")
public class FtDatastoresInfo extends IdentifiableQueryBinding {
   
   @Property("VirtualMachine/ftCompatibility")
   public ClusterComputeResource.FtCompatibilityResult ftCompatibilityResult;

   /**
    * These relationships resolve through the derived properties in FtDatastoresQueryModel to sets
    * of datastore references, and each reference is then loaded as an FtDatastoresSummaryInfo. An
    * absent source yields an empty set, so the array can be empty.
    */
   @NestedQueryBinding
   @Relationship("VirtualMachine/ftCompatibleDatastoresMors")
   public FtDatastoresSummaryInfo[] ftCompatibleDatastores;
   
   @NestedQueryBinding
   @Relationship("VirtualMachine/ftConfigCompatibleDatastoresMors")
   public FtDatastoresSummaryInfo[] ftConfigCompatibleDatastores;
   
   @NestedQueryBinding
   @Relationship("VirtualMachine/ftMetaCompatibleDatastoresMors")
   public FtDatastoresSummaryInfo[] ftMetaCompatibleDatastores;

   @Property("VirtualMachine/config/hardware/device")
   public VirtualDevice[] devices;
   
   @Property("VirtualMachine/dc")
   public ManagedObjectReference datacenter;
}

/*
 * Binds a virtual machine's managedByInfo, and its cluster's DRS and EVC data through a nested
 * binding.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("VirtualMachine")
public class VmFtCompatibilityData {
   @Property("VirtualMachine/managedByInfo")
   public String managedByInfo;

   /**
    * Reached through the VM's cluster relationship and mapped by VmFtCompatibilityClusterData.
    */
   @Relationship("VirtualMachine/cluster")
   @NestedQueryBinding
   public VmFtCompatibilityClusterData clusterData;
}

/*
 * Query-bound view of a fault tolerance secondary VM: the reference to its runtime host and, by
 * following that same relationship, the host's name.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("VirtualMachine")
public class VmFTSecondaryData {

   @Property("VirtualMachine/runtime/host")
   public ManagedObjectReference host;

   @Property("HostSystem/name")
   @Relationship("VirtualMachine/runtime/host")
   public String hostName;
}

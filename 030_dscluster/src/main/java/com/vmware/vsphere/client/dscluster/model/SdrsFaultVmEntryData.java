/*
 * VirtualMachine monitor target model that adds the VM's runtime host, loaded through a nested
 * query on the runtime host relationship.
 */
package com.vmware.vsphere.client.dscluster.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.drs.model.HostMonitorTargetData;
import com.vmware.vsphere.client.drs.model.VmMonitorTargetData;

@QueryBinding("VirtualMachine")
public class SdrsFaultVmEntryData extends VmMonitorTargetData {
   @NestedQueryBinding
   @Relationship("VirtualMachine/runtime/host")
   public HostMonitorTargetData host;
}

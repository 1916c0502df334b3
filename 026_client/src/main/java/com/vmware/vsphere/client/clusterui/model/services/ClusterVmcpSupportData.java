/*
 * Query binding that loads a cluster's fault-tolerant VM count, its host count and, through the
 * host relationship, one ftVmcpSupported flag per host.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("ClusterComputeResource")
public class ClusterVmcpSupportData extends IdentifiableQueryBinding {
   @Property("ClusterComputeResource/ftVMCount")
   public Number ftVmCount;

   @Property("ClusterComputeResource/host/length")
   public int hostsCount;

   @Relationship("ClusterComputeResource/host")
   @Property("HostSystem/capability/ftVmcpSupported")
   public Boolean[] isFtVmcpSupportedOnVmHosts;
}

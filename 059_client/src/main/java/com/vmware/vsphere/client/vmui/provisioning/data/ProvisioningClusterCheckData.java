/*
 * Gathers what a cluster check needs in one query: the cluster's hosts through a nested
 * relationship, its granted privileges, whether DRS is enabled, and its resource pool as nested
 * data.
 */
package com.vmware.vsphere.client.vmui.provisioning.data;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("ClusterComputeResource")
public class ProvisioningClusterCheckData {

   /**
    * Each host related to the cluster is filled as its own HostCheckData entry.
    */
   @Relationship("ClusterComputeResource/host")
   @NestedQueryBinding
   public HostCheckData[] hostsData;

   @Property("ClusterComputeResource/grantedPrivileges")
   public String[] privileges;

   @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
   public boolean drsEnabled;

   @Relationship("ClusterComputeResource/resourcePool")
   @NestedQueryBinding
   public ResourcePoolData resourcePool;
}

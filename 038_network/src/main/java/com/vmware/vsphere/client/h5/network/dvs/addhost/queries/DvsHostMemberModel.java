/*
 * Describes one host row read from a HostSystem query: its reference, display name, icon id,
 * owning cluster's name, and its runtime power, connection and maintenance state.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.queries;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding(value = "HostSystem")
public class DvsHostMemberModel {

   @Property("@modelKey")
   public ManagedObjectReference hostRef;

   @Property("HostSystem/name")
   public String hostName;

   @Property("HostSystem/primaryIconId")
   public String primaryIconId;

   /**
    * The cluster name is not a host property; it is read from the ClusterComputeResource reached
    * through the host's cluster relationship.
    */
   @Relationship("HostSystem/cluster")
   @Property("ClusterComputeResource/name")
   public String clusterName;

   @Property("HostSystem/summary/runtime/powerState")
   public HostSystem.PowerState hostPowerState;

   @Property("HostSystem/summary/runtime/connectionState")
   public HostSystem.ConnectionState hostConnectionState;

   @Property("HostSystem/summary/runtime/inMaintenanceMode")
   public boolean isHostInMaintenance;
}

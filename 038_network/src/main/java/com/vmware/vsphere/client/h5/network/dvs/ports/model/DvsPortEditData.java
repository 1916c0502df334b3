/*
 * DTO holding what an edit-port view needs for one distributed port: the owning switch's name,
 * reference and config version, whether the port is an uplink or a LAG, its port properties, and
 * each policy group, namely security, VLAN, traffic shaping, failover, monitoring, misc and uplink
 * teaming.
 */
package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupPortProperties;

@Dto
public class DvsPortEditData {

   public String switchName;
   public ManagedObjectReference switchRef;
   public String configVersion;

   public boolean isUplink;
   public boolean isLag;

   public DvsPortPropertiesModel properties;
   public DvPortgroupPortProperties dvPortgroupPortProperties;

   /**
    * Security and uplink teaming use the switch binding types directly, while the VLAN, traffic
    * shaping, failover, monitoring and misc policies use this package's model types.
    */
   public VmwareDistributedVirtualSwitch.SecurityPolicy securityPolicy;

   public DvsPortVlanPolicyModel vlanPolicy;
   public DvsPortTrafficShapingPolicyModel trafficShapingPolicy;

   public DvsPortFailoverPolicyModel failoverPolicy;
   public DvsPortMonitoringPolicyModel monitoringPolicy;
   public DvsPortMiscPolicyModel miscPolicy;
   public VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy uplinkPortTeamingPolicy;
}

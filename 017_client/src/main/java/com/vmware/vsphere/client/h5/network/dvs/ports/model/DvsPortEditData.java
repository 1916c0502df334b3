/*
 * Carries in one transfer object everything needed to edit a distributed port: the switch's name,
 * reference and configuration version, whether the port is an uplink or a link aggregation group,
 * its properties, and one model for each policy area.
 */
package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupPortProperties;

/**
 * Represents the data used for editing all policies of a distributed port
 */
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
    * Security and uplink teaming policies use the switch API types directly, while the other
    * policy areas use port-specific models.
    */
   public VmwareDistributedVirtualSwitch.SecurityPolicy securityPolicy;

   public DvsPortMacLearningPolicyModel macLearningPolicy;

   public DvsPortVlanPolicyModel vlanPolicy;

   public DvsPortTrafficShapingPolicyModel trafficShapingPolicy;

   public DvsPortFailoverPolicyModel failoverPolicy;

   public DvsPortMonitoringPolicyModel monitoringPolicy;

   public DvsPortMiscPolicyModel miscPolicy;

   public VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy uplinkPortTeamingPolicy;

   public boolean isDvsNetworkOffloadEnabled;

}

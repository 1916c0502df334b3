/*
 * Collects every policy model for a port group in one transfer object: the same shared models as
 * CreateDvPortgroupPoliciesModel, plus resource allocation, VLAN and a model of per-policy
 * availability flags.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.manage.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgFailoverPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMiscPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMonitoringPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgResourceAllocationPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgSecurityPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgTrafficShapingPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgVlanPolicyModel;

/**
 * Model containing all available policies for a distributed port group.
 */
@Dto
public class DvpgPoliciesModel {
   /**
    * Flags which policies apply while the other fields hold the values; each value field has a
    * matching flag except misc, and flags for MAC learning and traffic filter have no value field
    * here.
    */
   public DvpgPolicyTypeModel policyTypeModel;
   public DvpgSecurityPolicyModel securityPolicyModel;
   public DvpgFailoverPolicyModel failoverPolicyModel;
   public DvpgResourceAllocationPolicyModel resourceAllocationPolicyModel;
   public DvpgTrafficShapingPolicyModel trafficShapingPolicyModel;
   public DvpgVlanPolicyModel vlanPolicyModel;
   public DvpgMonitoringPolicyModel monitoringPolicyModel;
   public DvpgMiscPolicyModel miscPolicyModel;
}

/*
 * Groups the shared policy models used when creating a port group; unlike DvpgPoliciesModel it has
 * no VLAN, resource allocation or policy type parts.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.create.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgFailoverPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMiscPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMonitoringPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgSecurityPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgTrafficShapingPolicyModel;

/**
 * Model containing the policies for a distributed port group being created.
 */
@Dto
public class CreateDvPortgroupPoliciesModel {
   /**
    * Each field reuses a type from the common model package that DvpgPoliciesModel also uses, so
    * changing one of those types affects both.
    */
   public DvpgSecurityPolicyModel securityPolicyModel;
   public DvpgFailoverPolicyModel failoverPolicyModel;
   public DvpgTrafficShapingPolicyModel trafficShapingPolicyModel;
   public DvpgMonitoringPolicyModel monitoringPolicyModel;
   public DvpgMiscPolicyModel miscPolicyModel;
}

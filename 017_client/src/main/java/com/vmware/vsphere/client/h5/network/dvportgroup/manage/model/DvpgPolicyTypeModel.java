/*
 * Eight availability flags, one per policy kind; every flag reads false until set.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.manage.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgPolicyTypeModel {
   public boolean isSecurityPolicyAvailable;
   public boolean isMacLearningPolicyAvailable;
   public boolean isVlanPolicyAvailable;
   public boolean isFailoverPolicyAvailable;
   public boolean isResAllocPolicyAvailable;
   public boolean isMonitoringPolicyAvailable;
   public boolean isTrafficFilterPolicyAvailable;
   public boolean isTrafficShapingPolicyAvailable;
}

/*
 * Six flags, one for each policy category, that mark which policy sections are available. Each
 * flag defaults to false.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.manage.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgPolicyTypeModel {
   public boolean isSecurityPolicyAvailable;
   public boolean isVlanPolicyAvailable;
   public boolean isFailoverPolicyAvailable;
   public boolean isResAllocPolicyAvailable;
   public boolean isMonitoringPolicyAvailable;
   public boolean isTrafficFilterPolicyAvailable;
}

/*
 * Plain data object holding a distributed port group's per-port override flags, plus whether port
 * settings reset on disconnect; primitive flags default to false, while the boxed ones can stay
 * null.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Port properties for a DvPortgroup.
 * 
 */
@Dto
public class DvPortgroupPortProperties {
   public boolean           blockOverrideAllowed;

   public Boolean           shapingOverrideAllowed; // Is nullable

   public boolean           vendorConfigOverrideAllowed;

   public Boolean           vlanOverrideAllowed;

   public Boolean           uplinkTeamingOverrideAllowed;

   public Boolean           networkResourcePoolOverrideAllowed;

   public Boolean           securityPolicyOverrideAllowed;

   public Boolean           ipfixOverrideAllowed;

   public Boolean           trafficFilterOverrideAllowed;

   public boolean           portConfigResetAtDisconnect;
}

/*
 * Holds DV portgroup port settings: whether port configuration resets at disconnect and which
 * policies allow overrides. DvPortgroupProperties extends it.
 */
package com.vmware.vsphere.client.dvpg.api;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Data Holder class for DV Portgroup 'port' related properties and capabilities.
 */
@Dto
public class DvPortgroupPortProperties {
   public boolean portConfigResetAtDisconnect;

   public boolean blockOverrideAllowed;

   /**
    * Boxed Boolean flags may be null, whereas the primitive ones default to false.
    */
   public Boolean shapingOverrideAllowed;

   public boolean vendorConfigOverrideAllowed;

   public Boolean vlanOverrideAllowed;

   public Boolean uplinkTeamingOverrideAllowed;

   public Boolean networkResourcePoolOverrideAllowed;

   public Boolean securityPolicyOverrideAllowed;

   public Boolean ipfixOverrideAllowed;

   public Boolean trafficFilterOverrideAllowed;

   public Boolean macManagementOverrideAllowed;
}

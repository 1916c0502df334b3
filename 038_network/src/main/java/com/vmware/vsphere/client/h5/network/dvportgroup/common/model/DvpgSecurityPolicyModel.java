/*
 * Holds three boolean security policy flags, each false until set.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.common.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgSecurityPolicyModel {
   public boolean allowPromiscuous;
   public boolean forgedTransmits;
   public boolean macChanges;
}

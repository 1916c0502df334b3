/*
 * Security and MAC settings for a port group, all public fields set directly.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.common.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgSecurityPolicyModel {
   public boolean allowPromiscuous;
   public boolean forgedTransmits;
   public boolean macChanges;
   public boolean macLearningEnabled;

   /**
    * These boxed fields start non-null with preset values that stay unless overwritten, while
    * macLearningSupported has no initializer and stays null until set.
    */
   public Boolean allowUnicastFlooding = true;
   public Integer limit = 4096;
   public String limitPolicy = "allow";

   public Boolean macLearningSupported;
}

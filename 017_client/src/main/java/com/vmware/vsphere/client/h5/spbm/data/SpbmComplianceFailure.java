package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class SpbmComplianceFailure {
   public String propertyName; // display name of the property
   /**
    * Values are strings, so properties of any type can be shown.
    */
   public String expectedValue;
   public String currentValue;
}

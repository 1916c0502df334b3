/*
 * A result message given as a localization key plus the arguments substituted into the localized
 * text.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class CompatibilityCheckResult {
   /**
    * Class version
    */
   private static final long serialVersionUID = 1L;

   public String localizationKey;
   public  String[] localizationArgs;
}

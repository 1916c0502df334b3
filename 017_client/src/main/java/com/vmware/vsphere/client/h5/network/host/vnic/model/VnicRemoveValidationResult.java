/*
 * Outcome of checking whether a VMkernel adapter may be removed, built through three static
 * factories that set a result type and an optional message.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.model.enums.ValidationResultType;

@Dto
public class VnicRemoveValidationResult {

   /**
    * The default is Pass, so pass() sets nothing and leaves message null.
    */
   public ValidationResultType messageType = ValidationResultType.Pass;

   public String message;

   public static VnicRemoveValidationResult pass() {
      VnicRemoveValidationResult validationResult = new VnicRemoveValidationResult();
      return validationResult;
   }

   /**
    * warn and error differ only in result type; the message is stored as given, null included.
    */
   public static VnicRemoveValidationResult warn(String message) {
      VnicRemoveValidationResult validationResult = new VnicRemoveValidationResult();
      validationResult.messageType = ValidationResultType.Warning;
      validationResult.message = message;
      return validationResult;
   }

   public static VnicRemoveValidationResult error(String message) {
      VnicRemoveValidationResult validationResult = new VnicRemoveValidationResult();
      validationResult.messageType = ValidationResultType.Error;
      validationResult.message = message;
      return validationResult;
   }
}

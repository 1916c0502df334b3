/*
 * Result of a validation check: a type of Pass, Warning or Error plus a message. A new instance is
 * Pass with a null message, and pass() returns exactly that. warn() and error() set the type and
 * resolve the message key with its parameters through NetworkStringUtil.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.model.enums.ValidationResultType;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

@Dto
public class VnicRemoveValidationResult {

   public ValidationResultType messageType = ValidationResultType.Pass;

   public String message;

   public static VnicRemoveValidationResult pass() {
      return new VnicRemoveValidationResult();
   }

   /**
    * Differs from error() only in the result type it sets.
    */
   public static VnicRemoveValidationResult warn(String messageKey, String... parameters) {
      VnicRemoveValidationResult error = new VnicRemoveValidationResult();
      error.messageType = ValidationResultType.Warning;
      error.message = NetworkStringUtil.getString(messageKey, parameters);
      return error;
   }

   public static VnicRemoveValidationResult error(String messageKey, String... parameters) {
      VnicRemoveValidationResult error = new VnicRemoveValidationResult();
      error.messageType = ValidationResultType.Error;
      error.message = NetworkStringUtil.getString(messageKey, parameters);
      return error;
   }
}

package com.vmware.vsphere.client.common;

import com.vmware.vise.core.model.data;

/**
 * Outcome of a validation. Only pass means the object is valid, and warning flags possible impact
 * on other operations.
 */
@data
public enum ValidationResultType {
   /**
    * The object on which validation was executed is valid for the operation
    * specified in the {@link ValidationResult}.
    */
   pass,

   /**
    * The object could not be validated for the operation, because of a system
    * error.
    */
   fail,

   /**
    * The object on which the operation was executed, it is not a direct cause
    * for a failing operation, but it may potentially cause failures in other
    * existing operations.
    */
   warning;
}

package com.vmware.vise.core.model.mutation;

/**
 * The newer name of {@link com.vmware.vise.core.model.ValidationResult}, with an
 * extra parameter value.
 */
public class ValidationResult extends com.vmware.vise.core.model.ValidationResult {
   /** An extra value the validation hands back to the caller. */
   public Object parameter;
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.std;

import com.vmware.vapi.data.ErrorDefinition;

/** Definitions of the standard errors. */
public final class StandardDataFactory {
   private StandardDataFactory() {
   }

   /** The definition of the standard error with that type id, e.g. {@code com.vmware.vapi.std.errors.not_found}. */
   public static ErrorDefinition createStandardErrorDefinition(String errorTypeId) {
      return new ErrorDefinition(errorTypeId);
   }
}

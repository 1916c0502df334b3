package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;

/**
 * Rejects requests the data service cannot run: a missing request, or a query without a
 * resource spec or constraint.
 */
final class RequestSpecValidator {

   private RequestSpecValidator() {
   }

   static void validateRequest(RequestSpec requestSpec) {
      if (requestSpec == null) {
         throw new IllegalArgumentException("The request spec must not be null.");
      }
      if (requestSpec.querySpec == null) {
         return;
      }
      for (QuerySpec query : requestSpec.querySpec) {
         if (query == null || query.resourceSpec == null
               || query.resourceSpec.constraint == null) {
            throw new IllegalArgumentException(
                  Utils.getLocalizedString("error.invalidQueryInput"));
         }
      }
   }
}

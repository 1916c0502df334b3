// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.identity;

import com.vmware.vapi.bindings.ApiEnumeration;

/** How an identity provider is federated. */
public final class FederationType extends ApiEnumeration<FederationType> {
   private static final long serialVersionUID = 1L;

   public static final FederationType INDIRECT_FEDERATION = new FederationType("INDIRECT_FEDERATION");

   private static final FederationType[] VALUES = { INDIRECT_FEDERATION };

   private FederationType(String name) {
      super(name);
   }

   /** The constant of that name, or a value of that name that this binding does not know. */
   public static FederationType valueOf(String name) {
      for (FederationType v : VALUES) {
         if (v.name().equals(name)) {
            return v;
         }
      }
      return new FederationType(name);
   }
}

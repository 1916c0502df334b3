// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.health;

import com.vmware.vapi.bindings.ApiEnumeration;

/** The health of a part of the appliance, by name (e.g. green, orange, red). */
public final class HealthLevel extends ApiEnumeration<HealthLevel> {
   private static final long serialVersionUID = 1L;


   private static final HealthLevel[] VALUES = {};

   private HealthLevel(String name) {
      super(name);
   }

   /** The constant of that name, or a value of that name that this binding does not know. */
   public static HealthLevel valueOf(String name) {
      for (HealthLevel v : VALUES) {
         if (v.name().equals(name)) {
            return v;
         }
      }
      return new HealthLevel(name);
   }
}

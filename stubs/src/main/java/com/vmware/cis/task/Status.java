// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.task;

import com.vmware.vapi.bindings.ApiEnumeration;

/** The states of a task. */
public final class Status extends ApiEnumeration<Status> {
   private static final long serialVersionUID = 1L;

   public static final Status PENDING = new Status("PENDING");
   public static final Status RUNNING = new Status("RUNNING");
   public static final Status BLOCKED = new Status("BLOCKED");
   public static final Status SUCCEEDED = new Status("SUCCEEDED");
   public static final Status FAILED = new Status("FAILED");

   private static final Status[] VALUES = { PENDING, RUNNING, BLOCKED, SUCCEEDED, FAILED };

   private Status(String name) {
      super(name);
   }

   /** The constant of that name, or a value of that name that this binding does not know. */
   public static Status valueOf(String name) {
      for (Status v : VALUES) {
         if (v.name().equals(name)) {
            return v;
         }
      }
      return new Status(name);
   }

   /** The Java enum of the known values; _UNKNOWN for any other. */
   public enum Values {
      PENDING, RUNNING, BLOCKED, SUCCEEDED, FAILED, _UNKNOWN
   }

   public Values getEnumValue() {
      for (Values v : Values.values()) {
         if (v.name().equals(name())) {
            return v;
         }
      }
      return Values._UNKNOWN;
   }
}

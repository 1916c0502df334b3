// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.util;

import java.util.UUID;

/** Helpers for activities. */
public final class ActivityUtils {

   private ActivityUtils() {
   }

   /** A new unique activity id. */
   public static String generateId() {
      return UUID.randomUUID().toString();
   }
}

package com.vmware.vsphere.client.h5.perspective.model;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * Hold all perspective that need to be applied for particular
 * assignee to it.
 *
 * Also calculate the set of disabled extension ids that need to be applied,
 * which is the intersection of the disabled extension ids of the perspectives.
 */
public final class UiRestriction {
   private final Set<PerspectiveBase> perspectives;
   private Set<String> disabledExtensionIds;

   public UiRestriction(final Set<PerspectiveBase> perspectives) {
      this.perspectives = perspectives;
   }

   /**
    * Computed on the first call and then cached, so later changes to the perspectives set are not
    * reflected.
    */
   public Set<String> getDisabledExtensionIds() {
      if (this.disabledExtensionIds == null) {
         this.disabledExtensionIds = getCommonDisabledExtensionIds(this.perspectives.toArray(new PerspectiveBase[0]));
      }

      return this.disabledExtensionIds;
   }

   public Set<PerspectiveBase> getPerspectives() {
      return this.perspectives;
   }

   /**
    * Intersects the ids of all perspectives, e.g. {a, b} and {b, c} give {b}. With no perspectives
    * the result is empty. Null perspectives after the first, and perspectives without disabled ids,
    * are skipped.
    */
   private static Set<String> getCommonDisabledExtensionIds(final PerspectiveBase[] perspectives) {
      if (perspectives == null || perspectives.length == 0) {
         return Collections.emptySet();
      }

      Set<String> result = perspectives[0].getDisabledExtensionIds();

      for (int i = 1; i < perspectives.length; i++) {
         PerspectiveBase perspective = perspectives[i];
         if (perspective == null || perspective.getDisabledExtensionIds() == null) {
            continue;
         }

         result = result == null ? perspective.getDisabledExtensionIds()
               : Sets.intersection(result, perspective.getDisabledExtensionIds()).immutableCopy();
         // An empty intersection cannot grow again, so the remaining perspectives are not checked.
         if (result.isEmpty()) {
            break;
         }
      }

      return result;
   }
}

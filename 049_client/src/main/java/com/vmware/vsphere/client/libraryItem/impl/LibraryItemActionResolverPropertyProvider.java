package com.vmware.vsphere.client.libraryItem.impl;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;

/**
 * Property provider for enabling/disabling library item action in the UI.
 */
public class LibraryItemActionResolverPropertyProvider {

   /**
    * Derives if review certificate details action can be performed on the item.
    */
   @DerivedProperty("com.vmware.content.library.ItemModel/isReviewCertDetailsAvailable")
   public static boolean getIsReviewCertDetailsAvailable(
         @SourceProperty("com.vmware.content.library.ItemModel/certVerificationInfo/verificationStatus") String verificationStatus) {

      // Without a verification status the action is unavailable.
      if (verificationStatus == null) {
         return false;
      }

      // The match ignores case, so "untrusted" also enables the action.
      return verificationStatus.equalsIgnoreCase("UNTRUSTED");
   }

   /**
    * Derives if evict action can be performed on the item.
    */
   @DerivedProperty("com.vmware.content.library.ItemModel/isEvictLibraryItemAvailable")
   public static boolean getIsEvictLibraryItemAvailable(
         @SourceProperty("com.vmware.content.library.ItemModel/isOnDemand") boolean isOnDemand,
         @SourceProperty("com.vmware.content.library.ItemModel/isCached") boolean isCached) {

      // Evict is offered only for on-demand items whose content is currently cached.
      return isOnDemand && isCached;
   }
}

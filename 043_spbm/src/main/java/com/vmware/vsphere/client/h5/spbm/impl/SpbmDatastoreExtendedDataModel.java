/*
 * Derives, from a datastore's summary type, whether the datastore counts as supporting DRP.
 */
package com.vmware.vsphere.client.h5.spbm.impl;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;

/**
 * Computes derived SPBM properties for datastores.
 */

public class SpbmDatastoreExtendedDataModel {
   private static final String VSAN_TYPE_LOWER = "vsan";

   private static final String VVOL_TYPE_LOWER = "vvol";

   @DerivedProperty("Datastore/h5IsDrpSupported")
   public static boolean h5IsDrpSupported(
         @SourceProperty("Datastore/summary/type") String datastoreType) {
      // The comparison ignores case: VSAN or VVol gives true, while VMFS or a null type gives
      // false.
      if (datastoreType != null
            && (VVOL_TYPE_LOWER.equals(datastoreType.toLowerCase()) ||
                VSAN_TYPE_LOWER.equals(datastoreType.toLowerCase()))) {
         return true;
      } else {
         return false;
      }
   }
}

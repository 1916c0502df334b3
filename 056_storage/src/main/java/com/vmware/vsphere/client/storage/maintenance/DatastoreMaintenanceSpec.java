package com.vmware.vsphere.client.storage.maintenance;

import com.vmware.vise.core.model.annotation.optional;

/**
 *
 * Spec for a datastore maintenance operation.
 * Specifies the type of the operation.
 */
public class DatastoreMaintenanceSpec {

   /**
    * Selects which branch applyMaintenanceOperation runs.
    */
   public MaintenanceOpType maintenanceOpType;
   /**
    * These keys are used by {@code StorageResourceManager.applyRecommendation}
    */
   @optional
   public String[] keys;

   /**
    * Only applyRecommendations reads keys. It fails when they are missing.
    */
   public enum MaintenanceOpType {
      enter,
      exit,
      applyRecommendations
   }

}

/*
 * Asks for an apply, cancel or refresh operation on recommendations, with optional string keys.
 */
package com.vmware.vsphere.client.dscluster.services.sdrs;

import com.vmware.vise.core.model.annotation.optional;

public class DatastoreClusterRecommendationSpec {
   public Operation operation;

   @optional
   public String[] keys;

   public enum Operation {
      apply,
      cancel,
      refresh
   }
}

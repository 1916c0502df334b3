package com.vmware.vsphere.client.cluster.services.recommendations;

import com.vmware.vise.core.model.annotation.optional;

/**
 * This class defines the descriptor (action)
 * that the VC clusterService might consume.
 */
public class ClusterRecommendationSpec {
   /*
    * The type of operations that are supported for setting the
    * list of Recommendations
    */
   public ClusterRecommendationSpecOperation operation;

   /*
    * The list of Recommendations whose value depends on the operation type:
    * applyDrs    [Optional] Null or empty means do not apply any, non-null
    *             non-empty means apply these ones
    * deleteDrs   Must be specified and non-null which contains the list of
    *             recommendations to delete
    * applyDpm    Ignored (must be null or empty)
    * deleteDpm   Ignored (must be null or empty)
    */
   @optional
   public String[] keys;
}

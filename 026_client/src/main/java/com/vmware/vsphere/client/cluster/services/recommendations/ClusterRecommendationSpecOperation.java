package com.vmware.vsphere.client.cluster.services.recommendations;

/**
 * What a {@link ClusterRecommendationSpec} does with the cluster's DRS recommendations: apply or
 * cancel those of its keys, or refresh them all.
 */
public enum ClusterRecommendationSpecOperation {
   apply,
   cancel,
   refresh
}

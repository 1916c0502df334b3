package com.vmware.vsphere.client.clusterui;

/**
 * The spec of a request to refresh the DRS recommendations of a cluster; the cluster is the
 * mutation's target, so the spec carries nothing else.
 */
public class RefreshClusterRecommendationsSpec {
}

/*
 * Pairs a cluster spec with an array of filter models for a single edit request.
 */
package com.vmware.vsphere.client.cluster;

import com.vmware.vsphere.client.cluster.ha.proactive.FilterModel;

public class EditProactiveHaSpec {
   public ClusterComputeResourceSpec clusterSpec;
   public FilterModel[] filterModels;
}

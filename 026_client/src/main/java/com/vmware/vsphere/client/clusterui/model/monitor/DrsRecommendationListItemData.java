/*
 * Plain holder for a recommendation list entry, pairing display text, targets and an image with
 * its underlying RecommendationData.
 */
package com.vmware.vsphere.client.clusterui.model.monitor;

import com.vmware.vsphere.client.drs.model.MonitorTargetData;
import com.vmware.vsphere.client.drs.model.RecommendationData;

public class DrsRecommendationListItemData {

   public String recommendationText;
   public MonitorTargetData[] targets;
   public RecommendationData recommendationData;
   public String image;

}

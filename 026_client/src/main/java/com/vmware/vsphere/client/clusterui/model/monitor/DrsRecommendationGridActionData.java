/*
 * Plain holder for one recommendation action: its text, affected target objects and an image.
 */
package com.vmware.vsphere.client.clusterui.model.monitor;

import com.vmware.vsphere.client.drs.model.MonitorTargetData;

public class DrsRecommendationGridActionData {

   public String recommendationText;
   public MonitorTargetData[] targets;
   public String image;

}

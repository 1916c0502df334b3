package com.vmware.vsphere.client.dscluster.model;

import com.vmware.vsphere.client.drs.model.MonitorTargetData;
import com.vmware.vsphere.client.drs.model.RecommendationData;

/**
 * List form of a recommendation. It pairs the recommendation data with the same display fields the
 * grid action data holds, in one flat item.
 */
public class SdrsRecommendationListItemData {
   // the data of the described recommendation
   public RecommendationData recommendationData;

   // the list of entities affected by the described recommendation
   public MonitorTargetData[] targets;

   // used for displaying a warning alarm in the recommendation action
   // semantics: a text describing the associated warning; if there is
   // no such text (null, empty), then no warning sign is to be displayed
   public String warningText;

   // used for displaying a recommendation action image
   // semantics: a resource key for a predefined image
   public String image;

   // used for displaying a message containing recommendation action's
   // description; if the message format is not widely enough, the message is
   // truncated and hovering on it will show the whole text in a tooltip
   public String recommendationText;

   // the below properties represent the space utilization and io
   // latency for the source and destination datastores before and
   // after the action has been applied. Note, however, that the
   // values might be negative. In this case no values are to be
   // displayed.
   public float spaceUtilSrcBefore;
   public float spaceUtilSrcAfter;
   public float spaceUtilDstBefore;
   public float spaceUtilDstAfter;
   /**
    * Latency has only before values, so unlike space utilization there is no after value to show.
    */
   public float ioLatencySrcBefore;
   public float ioLatencyDstBefore;
}

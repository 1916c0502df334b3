package com.vmware.vsphere.client.dscluster.model;

import com.vmware.vsphere.client.drs.model.MonitorTargetData;

/**
 * One action of a grid recommendation row, carrying its display text, image and datastore metrics.
 */
public class SdrsRecommendationGridActionData {
   public MonitorTargetData[] targets;

   // used for displaying a warning alarm in the recommendation action
   // semantics: a text describing the associated warning; if there is
   // no such text (null, empty), then no warning sign is to be displayed
   public String warningText;

   // used for displaying a message containing recommendation action's
   // description; if the message format is not widely enough, the message is
   // truncated and hovering on it will show the whole text in a tooltip
   public String recommendationText;

   // used for displaying a recommendation action image
   // semantics: a resource key for a predefined image
   public String image;

   // the below properties represent space utilization/io latency for
   // source datastores and destination datastores before/after an
   // action has been applied. Note, however, that the before/after
   // values might be negative. In this case no values are to be
   // displayed.
   public float spaceUtilSrcBefore;
   public float spaceUtilSrcAfter;
   public float spaceUtilDstBefore;
   public float spaceUtilDstAfter;
   /**
    * Latency has only before values, so no after latency can be shown, unlike space utilization.
    */
   public float ioLatencySrcBefore;
   public float ioLatencyDstBefore;
}

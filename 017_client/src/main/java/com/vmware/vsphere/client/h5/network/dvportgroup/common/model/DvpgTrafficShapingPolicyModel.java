/*
 * Holds separate in and out shaping settings, each an enabled flag plus average bandwidth, peak
 * bandwidth and burst size as long values.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.common.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgTrafficShapingPolicyModel {
   public TrafficShapingPolicy inShapingPolicy;
   public TrafficShapingPolicy outShapingPolicy;

   @Dto
   public static class TrafficShapingPolicy {
      public boolean enabled;
      public long averageBandwidth;
      public long peakBandwidth;
      public long burstSize;
   }
}

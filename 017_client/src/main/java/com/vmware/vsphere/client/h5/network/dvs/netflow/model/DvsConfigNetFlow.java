/*
 * Holds one switch's NetFlow collector, timeout and sampling settings, plus two support flags, as
 * public fields for the edit dialog to read.
 */
package com.vmware.vsphere.client.h5.network.dvs.netflow.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsConfigNetFlow {
   public String collectorIpAddress;

   public int collectorPort;

   public String switchIpAddress;

   /**
    * Boxed Long, so the domain id can be null, unlike the primitive int fields.
    */
   public Long observationDomainId;

   public int activeFlowTimeout;

   public int idleFlowTimeout;

   public int samplingRate;

   public boolean internalFlowsOnly;

   public boolean ipfixV10Supported;

   public boolean largeSamplingRateSupported;

}

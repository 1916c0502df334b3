/*
 * Plain mutable holder for a distributed switch's NetFlow settings: flow timeouts, sampling rate,
 * collector endpoint, switch address, observation domain and IPFIX support flag.
 */
package com.vmware.vsphere.client.h5.network.dvs.netflow.model;

public class DvsConfigNetFlow {

   public int activeFlowTimeout;
   public int idleFlowTimeout;
   public int samplingRate;

   public boolean internalFlowsOnly;

   public String collectorIpAddress;
   public int collectorPort;

   public String switchIpAddress;
   public Long observationDomainId;

   public boolean ipfixV10Supported;
}

/*
 * Four IPFIX-related support flags, all false unless explicitly set.
 */
package com.vmware.vsphere.client.modules.api.network;

public class DvsIpfixCapability {
   public boolean ipfixSupported;
   public boolean ipfixV10Supported;
   public boolean ipv6ForIpfixSupported;
   public boolean largeSamplingRateSupported;
}

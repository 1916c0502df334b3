/*
 * Four independent distributed-switch capability flags, each a primitive that defaults to false.
 */
package com.vmware.vsphere.client.modules.api.network;

public class DvsCapability {
   public boolean defaultMaxNumPortsSupported;
   public boolean dvsPortAutoScaleSupported;
   public boolean zeroDefaultPriorityTagSupported;
   public boolean dvsPortAutoScaleGuaranteed;
}

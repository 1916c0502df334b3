/*
 * Port-limit bounds and support flags for standard and distributed switches, plus a vSAN flag; the
 * int limits default to 0 and the flags to false.
 */
package com.vmware.vsphere.client.modules.api.network;

public class HostNetworkCapability {
   public int vssMinPortLimit;
   public int vssMaxPortLimit;
   public boolean vssFullRangePortsSupported;
   public boolean vssPortChangeRebootRequired;

   public int dvsMinPortLimit;
   public int dvsMaxPortLimit;
   public boolean dvsFullRangePortsSupported;
   public boolean dvsPortChangeRebootRequired;
   public boolean proxySwitchAutoScaleSupported;

   public boolean vsanSupported;
}

/*
 * Cluster license row adding counts of unlicensed and unknown-license hosts plus per-host
 * children.
 */
package com.vmware.vsphere.client.spbm.data;

public class ClusterSpbmLicenseData extends SpbmLicenseBaseData {
   public int unlicensedHostCount;
   public int unknownLicenseHostCount;
   public HostSpbmLicenseData[] children;
}

/*
 * Host license row adding a nullable licensed flag plus connection and maintenance-mode states.
 */
package com.vmware.vsphere.client.spbm.data;

public class HostSpbmLicenseData extends SpbmLicenseBaseData {
   public Boolean spbmLicensed;
   public boolean isConnected;
   public boolean inMaintenanceMode;
}

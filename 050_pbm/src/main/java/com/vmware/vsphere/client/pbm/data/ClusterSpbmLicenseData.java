package com.vmware.vsphere.client.pbm.data;

import com.vmware.vise.core.model.data;

/**
 * Cluster object details related to spbm licensing
 */
@data
public class ClusterSpbmLicenseData extends SpbmLicenseBaseData {
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Host counts by license state; children carries the per-host license data.
    */
   public int unlicensedHostCount;

   public int unknownLicenseHostCount;

   public HostSpbmLicenseData[] children;

}

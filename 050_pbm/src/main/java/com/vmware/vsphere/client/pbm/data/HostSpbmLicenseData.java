package com.vmware.vsphere.client.pbm.data;

import com.vmware.vise.core.model.data;

/**
 * Host object details related to spbm licensing
 */
@data
public class HostSpbmLicenseData extends SpbmLicenseBaseData {
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Specifies whether host is in maintenance mode
    */
   public boolean inMaintenanceMode;
   /**
    * Specifies whether host is connected
    */
   public boolean isConnected;
   /**
    * Boolean value to define if spbm has been licensed on host
    */
   public Boolean spbmLicensed;
}

package com.vmware.vsphere.client.h5.host.config.spec;

/**
 * A class for PtpTime Hardware support configuration spec.
 *
 */
public class PtpTimeConfigVnicSpec {

   /**
    * All plain strings; nothing here checks the address or mask format.
    */
   public String vnic;

   public String ipAddress;

   public String subnetMask;

   public String vnicKey;

}

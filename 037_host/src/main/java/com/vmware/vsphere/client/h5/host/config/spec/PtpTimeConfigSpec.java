package com.vmware.vsphere.client.h5.host.config.spec;

/**
 * A class of PtpTime Configuration spec to manage the fields from the dialog.
 *
 */
public class PtpTimeConfigSpec {

   /**
    * Set vnic name
    */
   public String vnic;

   /**
    * Set vnic key from hint
    */
   public String vnicKey;

   /**
    * Enable Ptp Client
    */
   public Boolean enablePtpClient;

}

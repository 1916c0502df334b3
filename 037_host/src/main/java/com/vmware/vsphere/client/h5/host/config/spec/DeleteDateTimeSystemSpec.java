package com.vmware.vsphere.client.h5.host.config.spec;

/**
 * Spec for resetting DateTimeSystem(Time service)'s configuration to factory default.
 *
 */
public class DeleteDateTimeSystemSpec {

   /**
    * Only "ntpd" and "ptpd" are accepted; anything else is reported as an error.
    */
   public String serviceKey;

}

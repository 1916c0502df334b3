package com.vmware.vsphere.client.h5.host.config.spec;

/**
 * A class containing login and password
 *
 */
public class PowerConfigSoftwareSpec {

   /**
    * Also holds the BMC IP and MAC addresses, beyond login and password.
    */
   public String login;
   public String password;
   public String bmcIpAddress;
   public String bmcMacAddress;

}

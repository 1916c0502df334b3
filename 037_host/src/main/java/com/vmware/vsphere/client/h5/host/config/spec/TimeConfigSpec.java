package com.vmware.vsphere.client.h5.host.config.spec;

import com.vmware.vim.binding.vim.host.DateTimeConfig;
import com.vmware.vim.binding.vim.host.Service;

import java.util.Date;

/**
 * A class containing properties of time service specification.
 *
 */
public class TimeConfigSpec {

   /**
    * The constants are lower case, so name() gives "start", "stop" and "restart" exactly.
    */
   public enum Action {
      start, stop, restart
   };

   /**
    * The property containing time service id
    */
   public String serviceId;
   /**
    * The property containing time service startup policy
    */
   public Service.Policy servicePolicy;
   /**
    * Target time to set
    */
   public Date targetTime;
   /**
    * Flag indicating whether NTP client should be enabled
    */
   public Boolean enableNtpClient;
   /**
    * Configuration for the target service
    */
   public DateTimeConfig dateTimeConfig;
   /**
    * Restart ntp service or not
    */
   public Action action;

}

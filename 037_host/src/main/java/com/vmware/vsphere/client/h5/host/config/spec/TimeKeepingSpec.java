package com.vmware.vsphere.client.h5.host.config.spec;

import com.vmware.vim.binding.vim.host.PtpConfig;

import java.util.Date;

/**
 * A class containing properties of time keeping settings spec.
 *
 */
public class TimeKeepingSpec {

   // Date and Time
   /**
    * if set, manually config time
    */
   public boolean enableManual;

   /**
    * Target time to set
    */
   public Date targetTime;

   /**
    * Enable PTP client
    */
   public boolean enablePtp;

   /**
    * Enable NTP client
    */
   public boolean enableNtp;

   /**
    * vNIC (for PTP) Only for user selected vNICs
    */
   public String vnic;


   // PTP
   /**
    * Generate events for PTP packets
    */
   public Boolean enableEvents;

   /**
    * False: Ignore annouce packets from alternative PTP masters
    */
   public Boolean enableFallback;

   /**
    * Configuration of PTP Port
    */
   public PtpConfig.PtpPort ptpConfigPtpPort;

   // NTP
   /**
    * NTP Server name(s)
    */
   public String[] ntpServers;
}

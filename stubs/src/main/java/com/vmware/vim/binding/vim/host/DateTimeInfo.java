// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class DateTimeInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public DateTimeInfo.TimeZone timeZone;
   public String systemClockProtocol;
   public NtpConfig ntpConfig;
   public Boolean disableEvents;
   public Boolean disableFallback;
   public Boolean inFallbackState;
   public Boolean serviceSync;
   public Calendar lastSyncTime;
   public String remoteNtpServer;
   public String ntpDuration;
   public String ptpDuration;

   public DateTimeInfo.TimeZone getTimeZone() {
      return timeZone;
   }

   public String getSystemClockProtocol() {
      return systemClockProtocol;
   }

   public NtpConfig getNtpConfig() {
      return ntpConfig;
   }

   public enum Protocol {
      ntp, ptp;
   }

   public static class TimeZone extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;

      public String getKey() {
         return key;
      }
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class DateTimeConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public String timeZone;
   public NtpConfig ntpConfig;
   public PtpConfig ptpConfig;
   public String protocol;
   public Boolean enabled;
   public Boolean disableEvents;
   public Boolean disableFallback;
   public Boolean resetToFactoryDefaults;

   public void setTimeZone(String timeZone) {
      this.timeZone = timeZone;
   }

   public void setNtpConfig(NtpConfig ntpConfig) {
      this.ntpConfig = ntpConfig;
   }

   public void setPtpConfig(PtpConfig ptpConfig) {
      this.ptpConfig = ptpConfig;
   }

   public void setProtocol(String protocol) {
      this.protocol = protocol;
   }

   public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }

   public void setDisableEvents(Boolean disableEvents) {
      this.disableEvents = disableEvents;
   }

   public void setDisableFallback(Boolean disableFallback) {
      this.disableFallback = disableFallback;
   }

   public void setResetToFactoryDefaults(Boolean resetToFactoryDefaults) {
      this.resetToFactoryDefaults = resetToFactoryDefaults;
   }
}

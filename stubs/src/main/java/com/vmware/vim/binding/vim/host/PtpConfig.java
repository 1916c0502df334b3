// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class PtpConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public PtpConfig.PtpPort[] port;

   public void setPort(PtpConfig.PtpPort[] port) {
      this.port = port;
   }

   /**
    * Holds only pciPassthruNic here, while the vSphere API also defines none and virtualNic.
    */
   public enum DeviceType {
      pciPassthruNic;
   }

   public static class PtpPort extends DataObject {
      private static final long serialVersionUID = 1L;

      public int index;
      public String deviceType;
      public String device;
      public IpConfig ipConfig;

      public void setIndex(int index) {
         this.index = index;
      }

      public String getDeviceType() {
         return deviceType;
      }

      public void setDeviceType(String deviceType) {
         this.deviceType = deviceType;
      }

      public void setDevice(String device) {
         this.device = device;
      }

      public void setIpConfig(IpConfig ipConfig) {
         this.ipConfig = ipConfig;
      }
   }
}

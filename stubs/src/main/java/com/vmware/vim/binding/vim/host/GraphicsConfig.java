// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class GraphicsConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public String hostDefaultGraphicsType;
   public String sharedPassthruAssignmentPolicy;
   public GraphicsConfig.DeviceType[] deviceType;

   public String getHostDefaultGraphicsType() {
      return hostDefaultGraphicsType;
   }

   public String getSharedPassthruAssignmentPolicy() {
      return sharedPassthruAssignmentPolicy;
   }

   public static class DeviceType extends DataObject {
      private static final long serialVersionUID = 1L;

      public String deviceId;
      public String graphicsType;

      public String getDeviceId() {
         return deviceId;
      }

      public String getGraphicsType() {
         return graphicsType;
      }
   }
}

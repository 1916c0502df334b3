// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class RuntimeInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vim.HostSystem.ConnectionState connectionState;
   public com.vmware.vim.binding.vim.HostSystem.PowerState powerState;
   public boolean inMaintenanceMode;
   public com.vmware.vim.binding.vim.cluster.DasFdmHostState dasHostState;
   public String standbyMode;
   public RuntimeInfo.NetworkRuntimeInfo networkRuntimeInfo;
   public String cryptoState;
   public HealthStatusSystem.Runtime healthSystemRuntime;
   public PartialMaintenanceModeRuntimeInfo[] partialMaintenanceMode;
   public VFlashManager.VFlashResourceRunTimeInfo vFlashResourceRuntimeInfo;

   public com.vmware.vim.binding.vim.HostSystem.ConnectionState getConnectionState() {
      return connectionState;
   }

   public com.vmware.vim.binding.vim.HostSystem.PowerState getPowerState() {
      return powerState;
   }

   public boolean isInMaintenanceMode() {
      return inMaintenanceMode;
   }

   public static class NetworkRuntimeInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public NetStackInstanceRuntimeInfo[] netStackInstanceRuntimeInfo;
   }

   public static class NetStackInstanceRuntimeInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String netStackInstanceKey;
      public String state;
      public String[] vmknicKeys;
      public Integer maxNumberOfConnections;

      public String getNetStackInstanceKey() {
         return netStackInstanceKey;
      }

      /**
       * Only active and inactive are listed here, while the vSphere net stack instance state enum
       * also has activating and deactivating.
       */
      public enum State {
         active, inactive;
      }
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class DeviceRuntimeInfo extends DynamicData {
   public DeviceRuntimeState runtimeState;
   public int key;

   public static class DeviceRuntimeState extends DynamicData {
   }

   public static class VirtualEthernetCardRuntimeState extends DeviceRuntimeState {
      public boolean vmDirectPathGen2Active;
      public String[] vmDirectPathGen2InactiveReasonVm;
      public String[] vmDirectPathGen2InactiveReasonOther;
      public String vmDirectPathGen2InactiveReasonExtended;
   }
}

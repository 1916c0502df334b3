// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Switch data in public fields; the four-argument constructor stores each argument unchanged.
 */
public class DistributedVirtualSwitchInfo extends DataObject {
   public String switchName;
   public String switchUuid;
   public ManagedObjectReference distributedVirtualSwitch;
   public Boolean networkReservationSupported;

   public DistributedVirtualSwitchInfo() {
   }

   public DistributedVirtualSwitchInfo(String switchName, String switchUuid, ManagedObjectReference distributedVirtualSwitch, Boolean networkReservationSupported) {
      this.switchName = switchName;
      this.switchUuid = switchUuid;
      this.distributedVirtualSwitch = distributedVirtualSwitch;
      this.networkReservationSupported = networkReservationSupported;
   }
}

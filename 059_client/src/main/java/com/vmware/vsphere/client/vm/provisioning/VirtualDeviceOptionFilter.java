package com.vmware.vsphere.client.vm.provisioning;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;

import java.util.ArrayList;

/**
 * VirtualDeviceOption filter implementation. Determines which of the virtual device options should
 * not be offered to the user for customization.
 *
 * The given virtual device options representation are directly taken from VimSDK. The developer needs to be
 * familiar with them to understand the filter implementation.
 */
public class VirtualDeviceOptionFilter {

   /**
    * Filters the given virtual device options to only retain those that are currently supported.
    *
    * @param unfilteredDevices the virtual device options to be filtered
    * @return the filtered collection of virtual device options that are currently supported
    *         in vSphere (not deprecated).
    */
   public static VirtualDeviceOption[] filterDeprecated(VirtualDeviceOption[] unfilteredDevices) {
      // There is no empty check here: an empty input yields a new empty array, and a null input
      // throws on iteration.
      ArrayList<VirtualDeviceOption> filteredDevices = new ArrayList<>();
      for (VirtualDeviceOption deviceOption : unfilteredDevices) {
         if (!deviceOption.deprecated) {
            filteredDevices.add(deviceOption);
         }
      }

      // Input order of the kept options is preserved.
      return filteredDevices.toArray(new VirtualDeviceOption[filteredDevices.size()]);
   }
}

/*
 * Wraps one virtual device spec for a device connection change.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;

public class VmDeviceConnectionSpec {

   public VirtualDeviceSpec deviceSpec;

}

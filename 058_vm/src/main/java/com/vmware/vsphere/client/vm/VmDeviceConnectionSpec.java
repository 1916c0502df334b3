/*
 * Wraps exactly one VirtualDeviceSpec, unlike VmConfigSpec, which carries an array of them.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vise.core.model.data;

@data
public class VmDeviceConnectionSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public VirtualDeviceSpec deviceSpec;
}

/*
 * Names a virtual switch and carries its VirtualSwitch.Specification.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.vim.host.VirtualSwitch;

public class VirtualSwitchEditSpec {
   public String virtualSwitchName;
   public VirtualSwitch.Specification spec;
}

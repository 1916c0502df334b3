/*
 * Holds one virtual machine reference together with an array of its ethernet cards as plain public
 * fields.
 */
package com.vmware.vsphere.client.network.vm.api.spec;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DisconnectedVmVnicsSpec {
   public ManagedObjectReference vmRef;
   public VirtualEthernetCard[] vnics;
}

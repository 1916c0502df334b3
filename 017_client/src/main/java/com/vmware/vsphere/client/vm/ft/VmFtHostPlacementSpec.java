/*
 * Wraps one managed object reference, secondaryHostRef, and holds no other state.
 */
package com.vmware.vsphere.client.vm.ft;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmFtHostPlacementSpec {
   public ManagedObjectReference secondaryHostRef;
}

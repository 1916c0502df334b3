/*
 * Pairs a managed entity reference with the clone spec that goes with it.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.VmCloneSpec;

public class VappStorageSpecPair {
   public ManagedObjectReference entity;
   public VmCloneSpec spec;
}

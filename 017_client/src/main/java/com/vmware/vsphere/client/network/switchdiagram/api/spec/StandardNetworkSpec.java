/*
 * Names one standard network, with its provider reference and a VM count that defaults to zero.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StandardNetworkSpec {
   public ManagedObjectReference provider;
   public String name;
   public int vmCount;
}

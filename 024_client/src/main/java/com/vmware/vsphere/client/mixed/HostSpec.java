/*
 * Carries one host's managed object reference in a public, mutable field.
 */
package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HostSpec {
   public ManagedObjectReference hostRef;
}

/*
 * Holds a display name together with a VM's managed object reference.
 */
package com.vmware.vsphere.client.cm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Represents VM information.
 */
public class VmInfo {
   public String name;
   public ManagedObjectReference vm;
}

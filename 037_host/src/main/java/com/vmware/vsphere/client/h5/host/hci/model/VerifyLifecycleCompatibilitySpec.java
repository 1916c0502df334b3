/*
 * Input for a compatibility check: a parent reference, in-inventory hosts by reference, and
 * not-yet-inventoried hosts by connection spec.
 */
package com.vmware.vsphere.client.h5.host.hci.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VerifyLifecycleCompatibilitySpec {
   public ManagedObjectReference parent;
   public ManagedObjectReference[] inventoryHosts;
   public HostConnectionSpec[] nonInventoryHosts;
}

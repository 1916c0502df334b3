/*
 * Holds only the reference of the object selected in context.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatastoreRemovalSpec {
   public ManagedObjectReference selectedContextObject;
}

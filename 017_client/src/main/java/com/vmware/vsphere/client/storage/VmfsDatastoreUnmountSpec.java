/*
 * Holds the reference of the one datastore to unmount, a required field.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmfsDatastoreUnmountSpec {
   /* Required */ public ManagedObjectReference datastoreToUnmount;
}

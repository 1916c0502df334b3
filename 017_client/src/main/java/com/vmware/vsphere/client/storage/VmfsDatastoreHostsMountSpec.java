/*
 * Holds the reference of the one datastore to mount, a required field.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmfsDatastoreHostsMountSpec {
    /* Required */ public ManagedObjectReference datastoreToMount;
}

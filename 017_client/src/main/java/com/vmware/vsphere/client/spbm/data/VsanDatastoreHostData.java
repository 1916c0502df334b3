/*
 * Pairs a datastore reference with a host reference.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VsanDatastoreHostData {
  public ManagedObjectReference datastoreRef;
  public ManagedObjectReference hostRef;
}

/*
 * Data object describing where a VM's storage lives: a required datastore plus, optionally, its
 * datastore cluster and Storage DRS flags for that cluster and for the VM.
 */
package com.vmware.vsphere.client.vm.storageDrs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

@data
public class VmStorageInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference datastore;
   @optional
   public ManagedObjectReference datastoreCluster;
   @optional
   public Boolean isSdrsEnabledForDsCluster;
   @optional
   public Boolean isSdrsEnabledForVm;
}

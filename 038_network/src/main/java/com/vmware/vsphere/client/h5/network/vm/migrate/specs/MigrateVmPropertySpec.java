/*
 * Data object carrying two managed object references, a source network and a datacenter, with no
 * logic of its own.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class MigrateVmPropertySpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public ManagedObjectReference sourceNetworkRef;
   public ManagedObjectReference datacenterRef;
}

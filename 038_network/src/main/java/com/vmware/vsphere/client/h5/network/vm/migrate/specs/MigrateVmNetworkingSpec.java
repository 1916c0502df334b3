/*
 * Data object combining the per-VM adapter specs with one destination network; no per-VM network
 * field exists, so every entry shares it.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.VmNetworkProperties;

/**
 * Migrate VM networking spec.
 *
 */
@data
public class MigrateVmNetworkingSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public MigrateVmVnicsSpec[] vmVnicsSpecs;
   public VmNetworkProperties destinationNetwork;
}

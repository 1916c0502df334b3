/*
 * Per-virtual-machine data object: a managed object reference, a change version string like
 * VmListItem's, and ethernet adapters; MigrateVmNetworkingSpec holds an array of these.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Migrate VM Vnics Spec.
 *
 */
@data
public class MigrateVmVnicsSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public ManagedObjectReference vmRef;
   public String vmChangeVersion;
   public VirtualEthernetCard[] vnics;
}

package com.vmware.vsphere.client.vm.ft;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * The <code>VmFtHostPlacementSpec</code> data object provides host placement
 * information for the secondary vm.
 */
@data
public class VmFtHostPlacementSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference secondaryHostRef;
}

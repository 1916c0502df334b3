/*
 * Pairs one I/O filter's info with the host or cluster reference it was queried for, so each
 * filter entry keeps its compute resource.
 */
package com.vmware.vsphere.client.storage.iofilters.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.IoFilterManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class IoFilterData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public IoFilterData() {
   }

   public ManagedObjectReference computeResource;

   public IoFilterManager.IoFilterInfo filterInfo;
}

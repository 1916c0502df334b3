/*
 * Plain data object with no behavior: one managed object reference, a URL string, and an array of
 * further references named mirrors.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class DatastoreMirrorsInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference ref;
   public String url;
   public ManagedObjectReference[] mirrors;
}

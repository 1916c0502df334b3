/*
 * Carries a swap file location type, optional compute resource and datastore references, and a
 * Boolean reconfigure flag; every field may be left null.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Host swap file reconfigure spec
 */
@data
public class HostSwapFileReconfigureSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String swapFileLocationType;
   public ManagedObjectReference computeResource;
   public ManagedObjectReference datastore;
   public Boolean reconfigure;
}

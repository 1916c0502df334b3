package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

/**
 * Bean which encapsulates the spec for converting a VM to template and backward.
 */
@data
public class VmConvertSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * pool is required and host is optional when converting.
    */
   public ManagedObjectReference pool;

   public @optional
   ManagedObjectReference host;
}

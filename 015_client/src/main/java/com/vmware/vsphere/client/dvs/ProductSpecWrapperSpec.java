/*
 * Wraps a single VMOMI ProductSpec in a client data object so it can be passed as one value.
 */
package com.vmware.vsphere.client.dvs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vise.core.model.data;

/**
 * Wrapper around the VMOMI ProductSpec.
 */
@data
public class ProductSpecWrapperSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ProductSpec dvsProductSpec;

}

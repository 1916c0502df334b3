package com.vmware.vsphere.client.dvs;

import com.vmware.vim.binding.vim.dvs.ProductSpec;

/**
 * A wrapper class for a DVS ProductSpec.
 */
public class ProductSpecWrapperSpec {
   /**
    * The wrapped product spec; this class holds no other data.
    */
   public ProductSpec dvsProductSpec;
}

/*
 * Wraps a single required FCoE specification from the host FcoeConfig binding.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.host.FcoeConfig;

public class FcoeStorageAdapterCreationSpec {
   /* Required */ public FcoeConfig.FcoeSpecification fcoeSpec;
}

/*
 * Data object with no fields; its type alone marks a refresh-services request.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Refresh services spec
 */
@data
public class RefreshServicesSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
}

package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Spec for toggling suppression of the "no redundant management network"
 * warning on a host.
 */
@data
public class SuppressHostNoRedundantManagementNetworkWarningSpec extends DataObjectImpl {
   /**
    * No fields: the spec type alone names the suppression toggle request.
    */
   private static final long serialVersionUID = 1L;
}

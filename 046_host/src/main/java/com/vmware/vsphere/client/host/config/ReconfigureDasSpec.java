package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Reconfigure DAS spec data object. Used as method parameter when user wants to
 * reconfigure HA state on a host. Keeps no state.
 */
@data
public class ReconfigureDasSpec extends DataObjectImpl {
   /**
    * No fields: the spec type alone identifies the requested HA reconfigure.
    */
   private static final long serialVersionUID = 1L;
}

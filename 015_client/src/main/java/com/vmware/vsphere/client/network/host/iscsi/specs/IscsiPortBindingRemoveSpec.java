/*
 * Has the same parameter array shape as the add spec, here for a port-binding removal request.
 */
package com.vmware.vsphere.client.network.host.iscsi.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class IscsiPortBindingRemoveSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public IscsiPortBindingParams[] params;
}

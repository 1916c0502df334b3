/*
 * Wraps an array of parameter entries, each naming an iSCSI HBA and a virtual NIC for binding.
 */
package com.vmware.vsphere.client.network.host.iscsi.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class IscsiPortBindingAddSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public IscsiPortBindingParams[] params;
}

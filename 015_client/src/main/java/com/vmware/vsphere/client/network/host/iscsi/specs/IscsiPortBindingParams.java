/*
 * Names one iSCSI HBA and virtual NIC pair for a port-binding change, plus a flag that requests
 * forced removal.
 */
package com.vmware.vsphere.client.network.host.iscsi.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class IscsiPortBindingParams extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String iscsiHbaName;
   public String vnicDevice;
   public boolean forceRemoval;
}

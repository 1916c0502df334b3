/*
 * Result data object pairing a host's ConnectInfo with a flag that tells whether the host is ESX
 * 6.0 or higher.
 */
package com.vmware.vsphere.client.host.add;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.ConnectInfo;
import com.vmware.vise.core.model.data;

@data
public class HostConnectionValidationResult extends DataObjectImpl {
   public static final long serialVersionUID = 1L;

   public boolean isEsx60OrHigher;

   public ConnectInfo connectInfo;
}

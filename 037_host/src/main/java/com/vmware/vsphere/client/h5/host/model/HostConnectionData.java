/*
 * Query binding on HostSystem that reads a host's runtime connection state and its
 * maintenance-mode flag.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;

@QueryBinding("HostSystem")
public class HostConnectionData {
   @Property("HostSystem/runtime/connectionState")
   public HostSystem.ConnectionState connectionState;

   @Property("HostSystem/inMaintenanceMode")
   public boolean inMaintenanceMode;
}

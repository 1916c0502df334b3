/*
 * Fetches each host's parent, maintenance-mode flag and connection state in one query binding; the
 * move services read the parent type and call isMoveAllowed before moving a host out of a cluster.
 */
package com.vmware.vsphere.client.h5.host.moveHost.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class HostMoveToCommonData {
   @Property("HostSystem/parent")
   public ManagedObjectReference parent;

   @Property("HostSystem/runtime/inMaintenanceMode")
   public boolean isInMaintenanceMode;

   @Property("HostSystem/runtime/connectionState")
   public HostSystem.ConnectionState connectionState;
   
   public boolean isMoveAllowed() {
      return isInMaintenanceMode || connectionState.equals(HostSystem.ConnectionState.disconnected);
   }
}

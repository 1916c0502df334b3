/*
 * Extends the shared compute resource data with host state and rules whether the host is usable.
 */
package com.vmware.vsphere.client.provisioning.model;

import com.vmware.vim.binding.vim.HostSystem;

/**
 * A bean used to share information about hosts as compute resources.
 *
 */
public class HostData extends AnyComputeResourceData {
   public HostSystem.ConnectionState connectionState;
   public Boolean inMaintenanceMode;

   public Boolean isHostInWorkingState() {
      if (!hasAtleastOneHostConnectedInWorkingState()) {
         return false;
      }
      // Without DRS enabled (null counts as off), the host must also be connected and not in
      // maintenance.
      if (!Boolean.TRUE.equals(isClusterDrsEnabled)) {
         return !Boolean.TRUE.equals(inMaintenanceMode) && HostSystem.ConnectionState.connected.equals(connectionState);
      }
      return true;
   }
}

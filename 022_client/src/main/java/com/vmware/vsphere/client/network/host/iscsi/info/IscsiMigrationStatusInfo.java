package com.vmware.vsphere.client.network.host.iscsi.info;

import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Contains iSCSI port binding compliance information for VMknic to pNIC mapping
 * for a specific host.
 */
public class IscsiMigrationStatusInfo {
   // Host reference
   public ManagedObjectReference hostRef;

   // Is port binding supported on the host
   public boolean isIscsiPortBindingSupported;

   // Migration status for each VMknic on the host
   public VnicIscsiStatusInfo[] vnicIscsiStatus;

   // iSCSI migration dependency of the pnic
   public IscsiManager.IscsiMigrationDependency pnicMigrationDependency;
}

/*
 * Carries one host's iSCSI migration status: whether port binding is supported, the status of each
 * listed virtual NIC, and the physical NIC migration dependency from IscsiManager.
 */
package com.vmware.vsphere.client.network.host.iscsi.info;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class IscsiMigrationStatusInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference hostRef;
   public boolean isIscsiPortBindingSupported;
   /**
    * One entry per virtual NIC, each pairing its device name with its bound state and its physical
    * NIC.
    */
   public VnicIscsiStatusInfo[] vnicIscsiStatus;
   public IscsiManager.IscsiMigrationDependency pnicMigrationDependency;
}

package com.vmware.vsphere.client.network.info;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Represents the physical NIC compatibility
 * for the iSCSI port binding.
 */
@data
public class IscsiMigrationStatusInfo extends DataObjectImpl {
   /**
    * Fixed serialization version. Changing it makes instances serialized under 1L fail to
    * deserialize with an InvalidClassException.
    */
   private static final long serialVersionUID = 1L;
   // Host associated with the compatibility info
   public ManagedObjectReference hostRef;
   // iSCSI port binding supported by the backing pnic
   public boolean isIscsiPortBindingSupported;
   // Non compatible network dependencies
   public IscsiManager.IscsiMigrationDependency pnicMigrationDependency;
   // VNIC to iSCSI status information
   public VnicIscsiStatusInfo[] vnicIscsiStatus;
}

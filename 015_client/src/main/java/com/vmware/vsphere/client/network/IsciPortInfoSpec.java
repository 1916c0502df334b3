package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Defines the user-input parameters when binding or unbinding
 * a VirtualNic/PhysicalNic to an iscsiHba.
 */
@data
public class IsciPortInfoSpec extends DataObjectImpl {
   /**
    * Changing this value makes previously serialized instances fail to deserialize. forceRemoval
    * defaults to false and is read by remove, not by add.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The host managed object reference on which to perform the operation.
    */
   public ManagedObjectReference hostRef;
   /**
    * The id of the target physical or virtual nic to be added/removed, or attached
    * to the remote target.
    */
   public String vnicDevice;
   /**
    * The name of the target iscsi HBA to which nic is attached to.
    */
   public String iscsiHbaName;
   /**
    * Whether force to remove the binding if the connection is active
    */
   public boolean forceRemoval;
}

package com.vmware.vsphere.client.vm.api;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * The datastore info containing the host-specific replica devices that can be used as a mirrored datastore.
 */
@Dto
public class DatastoreMirrorsInfo {
   /**
    * A datastore that is a mirror.The reference could be to a non-host specific placeholder datastore
    */
   public ManagedObjectReference ref;
   /**
    * Identifier for the datastore backing. This is same as DatastoreInfo.url field
    */
   public String url;
   /**
    * Array objects of type references to mirror disk devices.
    */
   public ManagedObjectReference[] mirrors;
}

/*
 * Identifies a datastore, a host connected to it and the datastore's UUID, as one entry in the
 * reclamation options.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore.reclamation;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DatastoreData {
   public ManagedObjectReference datastore;
   public ManagedObjectReference connectedHost;
   public String datastoreUuid;
}

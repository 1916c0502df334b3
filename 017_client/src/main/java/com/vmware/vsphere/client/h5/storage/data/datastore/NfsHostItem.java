package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * vmknicActive and vmknicName are object types, so both can stay null for a host.
 */
@Dto
public class NfsHostItem {
   public ManagedObjectReference hostRef;
   // If host is vmknic bound, specifies if that vmknic is active or not
   public Boolean vmknicActive;
   // Vmknic that the host uses to reach the server
   public String vmknicName;
}

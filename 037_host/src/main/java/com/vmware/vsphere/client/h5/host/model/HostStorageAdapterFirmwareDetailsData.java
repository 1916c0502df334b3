/*
 * Loads a host's storage host bus adapter array together with the reference to its health status
 * system object; the class has no logic of its own.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class HostStorageAdapterFirmwareDetailsData extends IdentifiableQueryBinding {

   @Property("HostSystem/config/storageDevice/hostBusAdapter")
   public HostBusAdapter[] adapter;

   /**
    * Only the managed object reference is loaded here, not the object's contents.
    */
   @Property("HostSystem/configManager/healthStatusSystem")
   public ManagedObjectReference healthStatusSystem;

}

/*
 * Binds a HostSystem query to the host's name, its runtime connection and power states, and its
 * file system volume info. DatastoreConnectivityData nests it for each host linked through the
 * Datastore/hostKey relationship.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.FileSystemVolumeInfo;

@QueryBinding("HostSystem")
public class HostConnectivityData extends IdentifiableQueryBinding {
   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/runtime/connectionState")
   public HostSystem.ConnectionState connectionState;

   @Property("HostSystem/runtime/powerState")
   public HostSystem.PowerState powerState;

   @Property("HostSystem/config/fileSystemVolume")
   public FileSystemVolumeInfo fileSystemVolumeInfo;
}

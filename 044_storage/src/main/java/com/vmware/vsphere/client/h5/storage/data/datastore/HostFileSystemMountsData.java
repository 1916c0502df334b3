/*
 * Query binding over HostSystem that reads a host's name and the mount info of its file system
 * volumes. HardwareAccelerationData nests it to get this data for each host related to a
 * datastore.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;

@QueryBinding("HostSystem")
public class HostFileSystemMountsData extends IdentifiableQueryBinding {
   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/config/fileSystemVolume/mountInfo")
   public FileSystemMountInfo[] fileSystemMountInfos;
}

/*
 * Groups one plug-store path with its adapter, target and LUN, plus a boxed working-path flag that
 * may be null and a path state string.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ScsiLun;

public class StoragePathData {
   public PlugStoreTopology.Path path;
   public HostBusAdapter pathHba;
   public PlugStoreTopology.Target pathTarget;
   public ScsiLun pathLun;
   public Boolean isWorkingPath;
   public String pathState;
}

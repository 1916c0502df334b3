// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class StorageDeviceInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public HostBusAdapter[] hostBusAdapter;
   public ScsiLun[] scsiLun;
   public ScsiTopology scsiTopology;
   public NvmeTopology nvmeTopology;
   public MultipathInfo multipathInfo;
   public PlugStoreTopology plugStoreTopology;
   public boolean softwareInternetScsiEnabled;

   /**
    * This is the only accessor here, unlike the library class.
    */
   public HostBusAdapter[] getHostBusAdapter() {
      return hostBusAdapter;
   }
}

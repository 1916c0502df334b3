package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.host.ScsiLun;

/**
 * lunNumber is a primitive int, so an unset value reads as zero.
 */
public class StorageDeviceData {

   public ScsiLun underlyingLun;
   public String adapter;
   public int lunNumber;
   public StorageDeviceTransport[] transport;
   public String ownerPlugin;
   public String subnqn; // only employed for NVMe devices
}

/*
 * Groups a protocol endpoint with its underlying SCSI LUN, its LUN number, its transports and its
 * owner plugin name.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.ProtocolEndpoint;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.storage.adapters.StorageDeviceTransport;

@Dto
public class ProtocolEndpointData {
   public ProtocolEndpoint protocolEndpoint;
   public ScsiLun underlyingLun;
   public int lunNumber;
   public StorageDeviceTransport[] transport;
   public String ownerPlugin;
   /**
    * Boxed Boolean, so it can be null as well as true or false.
    */
   public Boolean accessible;
}

/*
 * Data transfer object combining a host protocol endpoint with its underlying SCSI LUN, LUN
 * number, transport details, owner plugin string and accessibility flag.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.ProtocolEndpoint;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.storage.adapters.StorageDeviceTransport;

@Dto
@data
public class ProtocolEndpointData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ProtocolEndpoint protocolEndpoint;
   public ScsiLun underlyingLun;
   public int lunNumber;
   public StorageDeviceTransport[] transport;
   public String ownerPlugin;
   /**
    * A boxed Boolean, so null stays distinct from false.
    */
   public Boolean accessible;
}

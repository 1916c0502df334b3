/*
 * Data transfer object pairing a host URL string with the ProtocolEndpointData that describes a
 * protocol endpoint seen from that host.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@Dto
@data
public class DatastoreProtocolEndpointHostData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String hostURL;

   public ProtocolEndpointData peData;
}

package com.vmware.vsphere.client.storage;

import com.vmware.vise.core.model.annotation.Dto;

// This data transfer object is used to retrieve LUN number of PE for particular host
@Dto
public class DatastoreProtocolEndpointHostData {
   /**
    * Pairs one host URL with that host's protocol endpoint data.
    */
   public String hostURL;
   public ProtocolEndpointData peData;
}

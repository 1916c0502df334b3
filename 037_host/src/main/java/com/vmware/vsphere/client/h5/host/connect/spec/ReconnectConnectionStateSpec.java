package com.vmware.vsphere.client.h5.host.connect.spec;

import com.vmware.vsphere.client.host.connection.api.HostConnectionStateSpec;

/**
 * Contains information about the reconnection operation.
 */
public class ReconnectConnectionStateSpec {
   /**
    * Reconnect operation type.
    */
   public HostConnectionStateSpec.ConnectionOpType connectionOpType;
}

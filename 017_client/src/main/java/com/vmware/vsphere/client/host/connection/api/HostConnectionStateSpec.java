/*
 * Request to connect or disconnect a host; the optional connectSpec carries connection settings
 * alongside the chosen operation.
 */
package com.vmware.vsphere.client.host.connection.api;

import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vise.core.model.annotation.optional;

public class HostConnectionStateSpec {
   public enum ConnectionOpType {
      connect,
      disconnect,
   }

   public ConnectionOpType connectionOpType;

   @optional
   public ConnectSpec connectSpec;
}

/*
 * Describes a request to connect or disconnect a host, tied by annotation to the
 * runtime.connectionState property of HostSystem; the connect spec may be omitted.
 */
package com.vmware.vsphere.client.host.connection;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.updates;

@data
@updates(type = "HostSystem", property = "runtime.connectionState")
public class HostConnectionStateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public enum ConnectionOpType {
      connect, disconnect
   }

   /**
    * Selects which of the two operations the request performs.
    */
   public ConnectionOpType connectionOpType;

   /**
    * Specification used to connect/reconnect to the host.
    */
   @optional
   public ConnectSpec connectSpec;
}

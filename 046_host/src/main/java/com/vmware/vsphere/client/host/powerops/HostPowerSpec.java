/*
 * Carries a host reboot or shutdown request from the client. @updates ties the request to the
 * host's runtime.powerState. The optional force flag is passed to the operation, and reason is
 * logged as a user event first.
 */
package com.vmware.vsphere.client.host.powerops;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.updates;

@data
@updates(type = "HostSystem", property = "runtime.powerState")
public class HostPowerSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public static enum PowerOpType {
      shutdown, reboot
   };

   public PowerOpType powerOpType;

   @optional
   public boolean force;

   public String reason;

}

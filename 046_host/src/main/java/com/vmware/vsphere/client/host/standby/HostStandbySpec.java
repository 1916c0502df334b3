/*
 * Request object for a standby operation: the direction to go, plus an optional timeout and an
 * evacuation flag that only the enter call uses.
 */
package com.vmware.vsphere.client.host.standby;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.updates;

@data
@updates(type = "HostSystem", property="runtime.standbyMode")
public class HostStandbySpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public StandbyOpType standbyOpType;
   @optional
   public int timeout;
   @optional
   public Boolean evacuatePoweredOffVms;

   public enum StandbyOpType{
      enter,
      exit
   }
}

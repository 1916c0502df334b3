package com.vmware.vsphere.client.host.maintenance;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.MaintenanceSpec;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.updates;

/**
 * Declares runtime.inMaintenanceMode as the HostSystem property this operation changes.
 */
@data
@updates(type = "HostSystem", property = "runtime.inMaintenanceMode")
public class HostMaintenanceSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public static enum MaintenanceOpType {
      enter, exit
   };

   /**
    * Selects the branch in HostMaintenanceOpManager. Because timeout is a primitive, it is 0 when
    * omitted.
    */
   public MaintenanceOpType maintenanceOpType;

   // Timeout passed to both the enter and the exit maintenance mode operations.
   @optional
   public int timeout;

   // Valid only if maintenanceOpType = enter.
   @optional
   public Boolean evacuatePoweredOffVms;

   // Valid only if maintenanceOpType = enter.
   @optional
   public MaintenanceSpec maintenanceSpec;

}

/*
 * Declares a data-model query on HostSystem objects that fills connectionState and
 * inMaintenanceMode from the runtime properties named in each Property annotation.
 */
package com.vmware.vsphere.client.provisioning.model;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.type;

/**
 * Query the connectionState of a HostSystem.
 */
@type("HostSystem")
public class HostConnectionStateDataModel extends DataModel {

   @Property(name = "runtime.connectionState")
   public HostSystem.ConnectionState connectionState;

   @Property(name = "runtime.inMaintenanceMode")
   public boolean inMaintenanceMode;
}

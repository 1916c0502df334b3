package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.commands.Relationship;
import com.vmware.vise.data.query.type;

/**
 * The state of a host that decides whether its remediation can start: its maintenance mode and
 * the DRS settings of its parent cluster.
 */
@type("HostSystem")
public class HostRemediateStateDataModel extends DataModel {
   @Property(name = "runtime.inMaintenanceMode")
   public boolean inMaintenanceMode;

   @Relationship(name = "parent")
   @Property(name = "configurationEx.drsConfig.enabled")
   public boolean clusterDrsEnabled;

   @Relationship(name = "parent")
   @Property(name = "configurationEx.drsConfig.defaultVmBehavior")
   public DrsConfigInfo.DrsBehavior defaultDrsBehavior;
}

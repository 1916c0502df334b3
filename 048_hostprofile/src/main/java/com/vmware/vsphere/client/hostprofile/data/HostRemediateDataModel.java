package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.type;

/**
 * The remediation state of a host with its name and icon, as the remediation wizard lists it.
 */
@type("HostSystem")
public class HostRemediateDataModel extends HostRemediateStateDataModel {
   @Property(name = "name")
   public String hostName;

   @Property(name = "primaryIconId")
   public String hostPrimaryIconId;
}

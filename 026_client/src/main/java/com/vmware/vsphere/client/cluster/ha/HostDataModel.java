/*
 * Query model of a host whose name property fills the name field.
 */
package com.vmware.vsphere.client.cluster.ha;

import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.type;

/**
 * The name of a host.
 */
@type("HostSystem")
public class HostDataModel extends DataModel {

   @Property(name="name")
   public String name;
}

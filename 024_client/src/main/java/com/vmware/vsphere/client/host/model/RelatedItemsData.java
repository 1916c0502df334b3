/*
 * Data model for a HostSystem holding the object reached through its "cluster" relationship,
 * loaded as a nested ServerObjectData model.
 */
package com.vmware.vsphere.client.host.model;

import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.NestedModel;
import com.vmware.vise.data.query.commands.Relationship;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.ServerObjectData;

@type(value = "HostSystem")
public class RelatedItemsData extends DataModel
{
   @NestedModel
   @Relationship(name = "cluster")
   public ServerObjectData cluster;
}

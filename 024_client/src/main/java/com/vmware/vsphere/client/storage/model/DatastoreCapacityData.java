/*
 * Maps a Datastore's URL, total and free capacity and accessibility flag from the named inventory
 * properties into public fields, using the type and property annotations.
 */
package com.vmware.vsphere.client.storage.model;

import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.type;

@type("Datastore")
public class DatastoreCapacityData extends DataModel {

   @Property(name = "info.url")
   public String url;

   @Property(name = "summary.capacity")
   public long totalCapacity;

   @Property(name = "summary.accessible")
   public Boolean accessible;

   @Property(name = "info.freeSpace")
   public long availableCapacity;
}

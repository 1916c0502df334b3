/*
 * Maps a Datastore query result onto this class, filling each field from the property path named
 * in its annotation.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("Datastore")
public class DatastoreInfo extends IdentifiableQueryBinding {
   @Property("Datastore/name")
   public String name;
   @Property("Datastore/info/freeSpace")
   public long freeSpaceInBytes;
}

/*
 * Maps a StoragePod's name and primary icon id onto two public string fields through its query
 * binding annotations, on top of what IdentifiableQueryBinding carries.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * The name and icon of a datastore cluster.
 */
@QueryBinding("StoragePod")
public class DsClusterNameData extends IdentifiableQueryBinding {

   @Property("StoragePod/name")
   public String name;

   @Property("StoragePod/primaryIconId")
   public String iconId;
}

package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Java bean holding the name and icon of a datastore.
 *
 */
@QueryBinding("Datastore")
public class DsClusterDatastoreNameData extends IdentifiableQueryBinding {

   /**
    * Used as nested datastore data for VM rows and passed along when disk rows are built.
    */
   @Property("Datastore/name")
   public String name;

   @Property("Datastore/primaryIconId")
   public String icon;
}

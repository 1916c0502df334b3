/*
 * Datastore properties that ManageVmStorageProfilesVmData loads as a nested query per VM.
 */
package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("Datastore")
public class ManageVmStorageProfilesDatastoreData
      extends IdentifiableQueryBinding {

   /**
    * A placeholder kept when name or formattedType is not filled. The type field has no default,
    * so it stays null.
    */
   private static final String UNKNOW_FIELD_VALUE = "-";

   @Property("Datastore/name")
   public String name = UNKNOW_FIELD_VALUE;

   @Property("Datastore/summary/type")
   public String type;

   @Property("Datastore/specificType/@formatted")
   public String formattedType = UNKNOW_FIELD_VALUE;

}

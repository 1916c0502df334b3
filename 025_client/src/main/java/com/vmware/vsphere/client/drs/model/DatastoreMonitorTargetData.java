/*
 * Datastore row model whose icon id and label ids fields are bound by @Property to Datastore query
 * properties and exposed through the MonitorTargetData getters.
 */
package com.vmware.vsphere.client.drs.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("Datastore")
public class DatastoreMonitorTargetData extends DatastoreNameData implements MonitorTargetData {

   @Property("Datastore/primaryIconId")
   public String primaryIconId;

   @Property("Datastore/labelIds")
   public String labelIds;

   @Override
   public String getPrimaryIconId() {
      return primaryIconId;
   }

   @Override
   public String getLabelIds() {
      return labelIds;
   }

}

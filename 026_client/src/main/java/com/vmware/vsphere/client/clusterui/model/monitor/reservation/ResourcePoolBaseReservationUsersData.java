/*
 * Binds a resource pool's name, primary icon id and label ids so the pool can appear in a
 * reservation users list.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;

public abstract class ResourcePoolBaseReservationUsersData extends IdentifiableQueryBinding {
   @Property("AnyResourcePool/name")
   public String name;

   @Property("AnyResourcePool/primaryIconId")
   public String primaryIconId;

   @Property("AnyResourcePool/labelIds")
   public String labelIds;
}

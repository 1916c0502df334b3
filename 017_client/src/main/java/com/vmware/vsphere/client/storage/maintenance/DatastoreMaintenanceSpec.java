/*
 * Describes one datastore maintenance request, meaning which operation to run and, for applying
 * recommendations, which recommendation keys to apply.
 * DatastoreMaintenanceOpUtil.applyMaintenanceOperation switches on the operation type and reads
 * the keys.
 */
package com.vmware.vsphere.client.storage.maintenance;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.updates;

@data
@updates(type = "Datastore", property = "summary.maintenanceMode")
public class DatastoreMaintenanceSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public enum MaintenanceOpType {
      enter,
      exit,
      applyRecommendations,
   };

   public MaintenanceOpType maintenanceOpType;
   /**
    * Only the applyRecommendations operation reads this array, and it rejects a null or empty one.
    */
   @optional
   public String[] keys;

}

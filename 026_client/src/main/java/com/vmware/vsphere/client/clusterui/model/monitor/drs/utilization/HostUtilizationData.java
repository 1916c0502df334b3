package com.vmware.vsphere.client.clusterui.model.monitor.drs.utilization;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Model class for ESX host.
 * It is used with Ng DataService.
 */
@QueryBinding("HostSystem")
public class HostUtilizationData extends IdentifiableQueryBinding {
   /**
    * Filled by the data service from the HostSystem name and primaryIconId properties for each
    * host row.
    */
   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/primaryIconId")
   public String iconId;

}

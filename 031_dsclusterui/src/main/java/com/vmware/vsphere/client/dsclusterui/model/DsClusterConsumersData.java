package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Represents the data needed for Datastore Cluster consumers view.
 */
@QueryBinding("StoragePod")
public class DsClusterConsumersData extends IdentifiableQueryBinding {

   @Property("StoragePod/vmLength")
   public transient long vmCount;

   @Property("StoragePod/vmTemplateCount")
   public long vmTemplateCount;

   /**
    * @return number of VMs excluding VM templates
    */
   public long getVmCount() {
      // vmLength includes templates; e.g. 12 entries with 3 templates yields 9.
      return vmCount - vmTemplateCount;
   }
}

/*
 * VirtualMachine query model holding a rule VM's name, icon and datastores. The datastores are
 * loaded by a nested query, and SdrsRulesUtil turns them into a display name and a hint text.
 */
package com.vmware.vsphere.client.dscluster.model.configuration;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.dscluster.util.SdrsRulesUtil;

@QueryBinding("VirtualMachine")
public class SdrsRuleVmData {
   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/primaryIconId")
   public String primaryIconId;

   /**
    * Not exposed directly; it is read only through the two getters below.
    */
   @NestedQueryBinding
   @Relationship("VirtualMachine/datastore")
   private SdrsRuleVmDatastoreData[] datastores;

   public String getDatastoreName() {
      return SdrsRulesUtil.getSdrsRuleVmDatastoreName(datastores);
   }

   public String getDatastoreHint() {
      return SdrsRulesUtil.getSdrsRuleVmDatastoreHint(datastores);
   }
}

/*
 * Virtual machine row model whose icon id and label ids fields are bound by @Property to
 * VirtualMachine query properties and exposed through the MonitorTargetData getters.
 */
package com.vmware.vsphere.client.drs.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("VirtualMachine")
public class VmMonitorTargetData extends VmNameData implements MonitorTargetData {

   @Property("VirtualMachine/primaryIconId")
   public String primaryIconId;

   @Property("VirtualMachine/labelIds")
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

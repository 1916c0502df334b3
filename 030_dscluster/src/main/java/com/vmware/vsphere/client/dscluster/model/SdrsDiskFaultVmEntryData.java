/*
 * Extends the disk-fault VM data with icon and label properties and the VM's runtime host, so the
 * same VM can be used as monitor target data.
 */
package com.vmware.vsphere.client.dscluster.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.drs.model.HostMonitorTargetData;
import com.vmware.vsphere.client.drs.model.MonitorTargetData;

@QueryBinding("VirtualMachine")
public class SdrsDiskFaultVmEntryData extends SdrsFaultVmData
      implements MonitorTargetData {
   @Property("VirtualMachine/primaryIconId")
   public String primaryIconId;

   @Property("VirtualMachine/labelIds")
   public String labelIds;

   /**
    * Filled by a nested query that follows the VM's runtime host relationship into the host's own
    * monitor target data.
    */
   @NestedQueryBinding
   @Relationship("VirtualMachine/runtime/host")
   public HostMonitorTargetData host;

   @Override
   public String getPrimaryIconId() {
      return primaryIconId;
   }

   @Override
   public String getLabelIds() {
      return labelIds;
   }

}

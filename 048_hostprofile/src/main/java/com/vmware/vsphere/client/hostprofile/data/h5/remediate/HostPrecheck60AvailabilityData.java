/*
 * Query-bound HostSystem data for the 6.0 precheck path. The data service fills complianceResult
 * from the derived complianceResult65 property, and callers set the remediation task list.
 * getPrecheckResult then combines both with the inherited host name and maintenance-mode flag.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.hostprofile.data.RemediationTaskListData;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.util.HostRemediateStatusUtil;

@QueryBinding("HostSystem")
public class HostPrecheck60AvailabilityData extends HostPrecheckResultData {
   private RemediationTaskListData _remediationTaskList;

   @Property("HostSystem/complianceResult65")
   public H5HostComplianceData complianceResult;

   public void setRemediationTaskList(RemediationTaskListData remediationTaskList) {
      _remediationTaskList = remediationTaskList;
   }

   public RemediationTaskListData getRemediationTaskList() {
      return _remediationTaskList;
   }

   /**
    * Passes whatever setRemediationTaskList last stored, or null if it was never called, so the
    * task list should be set before this is read.
    */
   @Override
   public HostRemediateResult getPrecheckResult() {
      return HostRemediateStatusUtil.get60PrecheckResult(_remediationTaskList,
                                                         complianceResult,
                                                         name,
                                                         inMaintenanceMode);
   }
}

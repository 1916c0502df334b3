/*
 * Precheck result data whose result comes from a remediation task list that the caller supplies,
 * plus the host's complianceResult65. The inherited precheck spec is not used for the result.
 * getPrecheckResult combines the task list with compliance, host name and maintenance mode.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.hostprofile.data.RemediationTaskListData;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.util.HostRemediateStatusUtil;

@QueryBinding("HostSystem")
public class HostPrecheck60AvailabilityData extends HostPrecheckResultData {
   /**
    * Not bound to any query property, so it stays null until setRemediationTaskList is called.
    */
   private RemediationTaskListData _remediationTaskList;
   
   @Property("HostSystem/complianceResult65")
   public H5HostComplianceData complianceResult;

   /**
    * Should be called before getPrecheckResult; otherwise a null task list reaches the status
    * util.
    */
   public void setRemediationTaskList(
         final RemediationTaskListData remediationTaskList) {
      _remediationTaskList = remediationTaskList;
   }

   public RemediationTaskListData getRemediationTaskList() {
      return _remediationTaskList;
   }

   /**
    * Overrides the parent's spec- and DRS-based evaluation with the task-list-based evaluation
    * from get60PrecheckResult.
    */
   @Override
   public HostRemediateResult getPrecheckResult() {
      return HostRemediateStatusUtil.get60PrecheckResult(_remediationTaskList,
            complianceResult, name, inMaintenanceMode);
   }
}

package com.vmware.vsphere.client.hostprofile.data.h5.remediate.util;

import com.vmware.vsphere.client.hostprofile.data.RemediateHostConfigData;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.tree.RemediateNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class builds children nodes for the remediation tree depending on the
 * status sent by the pre-check/remediation(hostApplyConfigData).
 */
public class RemediateItemBuilder {

   /**
    * Each builder gets its own helper, and the helper creates a fresh builder for every tree. The
    * item map below is therefore rebuilt and relocalized for each tree.
    */
   private PrecheckRemediateHelper _helper = new PrecheckRemediateHelper();

   /**
    * The keys are the execute-result statuses this builder recognizes.
    */
   private Map<String, RemediateItem> _remediateItems;

   /**
    * Build an instance of the builder which initialize remediate items based on the status passed
    * in {@link #getChildren}
    */
   public RemediateItemBuilder() {
      initializeRemediateItemsMap();
   }

   /**
    * Get a list of children {@link RemediateNode} depending on the status of the remediation.
    * The children node could be generated from the errors if
    * it is failed status.
    * It is possible to have any children as the status is passed from the caller. It depends on the
    * status of de remediation.
    *
    * @param parenId - Id of the parent node.
    * @param preCheckValidationResults contains the results of pre-check validation and remediation.
    *
    * @return list of {@link RemediateNode}
    *
    */
   public List<RemediateNode> getChildren(int parenId,
         RemediateHostConfigData preCheckValidationResults) {
      String remediateStatus = _helper.getRemediateStatus(preCheckValidationResults);
      boolean isRemediateStatusPresentedInErrors = isRemediateStatusPresentedInErrorStatuses(remediateStatus);
      boolean isRemediateStatusPresentedInRemediateItems = isRemediateStatusPresentedInRemediateItems(remediateStatus);

      List<RemediateNode> children = new ArrayList<>();
      // Statuses that are null, "failed", "state_not_satisfied" or unrecognized show errors. That
      // includes "" when no data exists. "success" shows the performed tasks. The other known
      // statuses, "reboot_failed", "exit_maintenancemode_failed" and "canceled", get no children.
      if (remediateStatus == null || isRemediateStatusPresentedInErrors || !isRemediateStatusPresentedInRemediateItems
            ) {
         // When there are no errors, the node has no children.
         children = _helper.createChildren(parenId, _helper.getErrors(preCheckValidationResults));
      } else if ("success".equals(remediateStatus)) {
         children = _helper.createChildren(parenId, _helper.getTasks(preCheckValidationResults));
      }
      return children;
   }

   // Private methods

   private boolean isRemediateStatusPresentedInRemediateItems(String remediateStatus) {
      return _remediateItems.containsKey(remediateStatus);
   }

   /**
    * Both error statuses are also keys in the item map. They are listed here separately because
    * being a known status alone does not select the error branch.
    */
   private boolean isRemediateStatusPresentedInErrorStatuses(String remediateStatus) {
      Set<String> errorsStatuses = new HashSet<>();
      errorsStatuses.add("failed");
      errorsStatuses.add("state_not_satisfied");
      return errorsStatuses.contains(remediateStatus);
   }

   /**
    * Keys must match the status strings exactly. A status missing here is treated as an error
    * status in getChildren.
    */
   private void initializeRemediateItemsMap() {
      _remediateItems = new HashMap<>();
      _remediateItems.put("failed",
            _helper.createRemediateItem("remediateHostWizard.remediationResults.remediationFailed", "vx-icon-error"));
      _remediateItems.put("state_not_satisfied",
            _helper.createRemediateItem("remediateHostWizard.remediationResults.remediationCanNotStarted", "vx-icon-error"));
      _remediateItems.put("reboot_failed",
            _helper.createRemediateItem("remediateHostWizard.remediationResults.remediationRebootFailed", "vx-icon-warn"));
      _remediateItems.put("exit_maintenancemode_failed",
            _helper.createRemediateItem("remediateHostWizard.remediationResults.remediationMMExit", "vx-icon-warn"));
      _remediateItems.put("canceled",
            _helper.createRemediateItem("remediateHostWizard.remediationResults.remediationCanceled", "vx-icon-warn"));
      _remediateItems.put("success",
            _helper.createRemediateItem("remediateHostWizard.remediationResults.remediationSucceed", "vx-icon-compliant"));
   }

}

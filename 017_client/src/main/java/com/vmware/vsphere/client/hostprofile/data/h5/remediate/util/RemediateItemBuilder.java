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
 * Class which build node tree to be shown in tree Grid according status of remediate result
 */

public class RemediateItemBuilder {

   /**
    * Each builder has its own helper. The helper creates a builder only inside createNodeTree, so
    * building one does not loop.
    */
   private PrecheckRemediateHelper _helper;
   /**
    * Maps execute result statuses to items. getChildren only checks whether a status is a key.
    */
   private Map<String, RemediateItem> _remediateItems;

   public RemediateItemBuilder() {
      _helper = new PrecheckRemediateHelper();
      initializeRemediateItemsMap();
   }

   /**
    * Method to create children for a node. According remediate result object
    * the method will get the appropriate children
    *
    * @param parenId is parent node id
    * @param remediateHostConfigData is remediate data object which holds current host information
    * @return list with children
    */
   public List<RemediateNode> getChildren(final int parenId,
                                           final RemediateHostConfigData remediateHostConfigData) {
      // With no execute result the status is empty and matches no mapped status, so errors are
      // listed.
      String remediateStatus = _helper.getRemediateStatus(remediateHostConfigData);
      boolean isRemediateStatusPresentedInErrors =
            isRemediateStatusPresentedInErrorStatuses(remediateStatus);
      boolean isRemediateStatusPresentedInRemediateItems =
            isRemediateStatusPresentedInRemediateItems(remediateStatus);
      List<RemediateNode> children = new ArrayList<>();
      // Errors are listed for a null status, FAILED, STATE_NOT_SATISFIED and any status missing
      // from the map. Tasks are listed only for SUCCESS. REBOOT_FAILED,
      // EXIT_MAINTENANCE_MODE_FAILED and CANCELED get no children.
      if (remediateStatus == null
            || isRemediateStatusPresentedInErrors
            || !isRemediateStatusPresentedInRemediateItems) {
         children = _helper.createChildren(parenId, _helper.getErrors(remediateHostConfigData));
      } else if (RemediateConstants.StatusConstants.SUCCESS.equals(remediateStatus)) {
         children = _helper.createChildren(parenId, _helper.getTasks(remediateHostConfigData));
      }

      return children;
   }

   /**
    * Checks if the remediate status is such which has appropriate remediate item in the map
    *
    * @param remediateStatus is the current remediate status represented as string
    * @return true if remediate item for such status is presented
    */
   private boolean isRemediateStatusPresentedInRemediateItems(final String remediateStatus) {
      // HashMap.containsKey accepts null and returns false for it.
      return _remediateItems.containsKey(remediateStatus);
   }

   /**
    * Checks if the remediate status is in error statuses
    *
    * @param remediateStatus is the current remediate status represented as string
    * @return true if remediate status is equals to some error status
    */
   private boolean isRemediateStatusPresentedInErrorStatuses(final String remediateStatus) {
      // The set is rebuilt on every call. contains(null) returns false.
      Set<String> errorsStatuses = new HashSet<>();

      errorsStatuses.add(RemediateConstants.StatusConstants.FAILED);
      errorsStatuses.add(RemediateConstants.StatusConstants.STATE_NOT_SATISFIED);

      return errorsStatuses.contains(remediateStatus);
   }

   /**
    * Creates the mapping between remediate status and appropriate remediate item to be shown
    */
   private void initializeRemediateItemsMap() {
      // Adding a status here takes it out of the error fallback in getChildren. It then gets no
      // children unless getChildren also handles it.
      _remediateItems = new HashMap<>();

      _remediateItems.put(
            RemediateConstants.StatusConstants.FAILED,
            _helper.createRemediateItem(
                  "remediateHostWizard.remediationResults.remediationFailed",
                  RemediateConstants.Icons.ERROR_ICON_CLASS));
      _remediateItems.put(
            RemediateConstants.StatusConstants.STATE_NOT_SATISFIED,
            _helper.createRemediateItem(
                  "remediateHostWizard.remediationResults.remediationCanNotStarted",
                  RemediateConstants.Icons.ERROR_ICON_CLASS));
      _remediateItems.put(
            RemediateConstants.StatusConstants.REBOOT_FAILED,
            _helper.createRemediateItem(
                  "remediateHostWizard.remediationResults.remediationRebootFailed",
                  RemediateConstants.Icons.WARNING_ICON_CLASS));
      _remediateItems.put(RemediateConstants.StatusConstants.EXIT_MAINTENANCE_MODE_FAILED,
            _helper.createRemediateItem(
                  "remediateHostWizard.remediationResults.remediationMMExit",
                  RemediateConstants.Icons.WARNING_ICON_CLASS));
      _remediateItems.put(
            RemediateConstants.StatusConstants.CANCELED,
            _helper.createRemediateItem(
                  "remediateHostWizard.remediationResults.remediationCanceled",
                  RemediateConstants.Icons.WARNING_ICON_CLASS));
      _remediateItems.put(
            RemediateConstants.StatusConstants.SUCCESS,
            _helper.createRemediateItem(
                  "remediateHostWizard.remediationResults.remediationSucceed",
                  RemediateConstants.Icons.SUCCESS_ICON_CLASS));
   }
}

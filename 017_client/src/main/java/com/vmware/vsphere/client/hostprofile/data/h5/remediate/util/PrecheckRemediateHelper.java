package com.vmware.vsphere.client.hostprofile.data.h5.remediate.util;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.hostprofile.data.ExecuteResultWrapper;
import com.vmware.vsphere.client.hostprofile.data.HostApplyConfigData;
import com.vmware.vsphere.client.hostprofile.data.HostRequirements;
import com.vmware.vsphere.client.hostprofile.data.RemediateHostConfigData;
import com.vmware.vsphere.client.hostprofile.data.RemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationSetting;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.tree.RemediateNode;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.util.RemediateConstants.DefaultDrsBehaviorConstants;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.util.RemediateConstants.Icons;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.util.RemediateConstants.State;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class calculates and returns values used in "Precheck remediate" step
 */
public class PrecheckRemediateHelper {

   /**
    * Method creates and returns node tree to be shown in tree grid
    * @param preCheckValidationResults is precheck remediate object
    * @return List of {link RemediateNode} - the tree items
    */
   public List<RemediateNode> createNodeTree(final RemediateHostConfigData preCheckValidationResults) {
      // The first element is always the host's status row, and its child rows follow in a flat
      // list. Each child points back to it by parent id.
      List<RemediateNode> nodes = new ArrayList<>();
      RemediateItemBuilder builder = new RemediateItemBuilder();

      // The parent row has id 0, so createChildren numbers its children from 1 upward.
      RemediateNode parentRemediateNode = getParentNodeByStatus(preCheckValidationResults);
      nodes.add(parentRemediateNode);
      nodes.addAll(builder.getChildren(parentRemediateNode.getId(), preCheckValidationResults));

      return nodes;
   }

   /**
    * Creates RemediationSpec object
    * @param associatedProfile is profile reference
    * @param hostCustomizations is a list of host customization settings
    * @param preCheckValidationResults is precheck remediate object
    * @param hostRef is host reference
    * @return RemediationSpec object
    */
   public RemediationSpec getRemediationSpec(
         final ManagedObjectReference associatedProfile,
         final ArrayList<HostCustomizationSetting> hostCustomizations,
         final RemediateHostConfigData preCheckValidationResults,
         final ManagedObjectReference hostRef) {
      RemediationSpec spec = new RemediationSpec();
      spec.profileReference = associatedProfile;
      // Keyed by the string form of hostRef, and empty when the apply data has no execute result.
      spec.hostsExecutionResults = getExecutionResultsAsMap(hostRef, preCheckValidationResults);

      // Null, not an empty array, when there is no apply data, no requirement list or no hostRef.
      spec.hostRequirements = getHostRequierments(preCheckValidationResults, hostRef);
      // Reboot is always requested in the spec, whatever requirements were found for the host.
      spec.rebootHosts = true;
      // hostCustomizations must not be null. An empty list gives an empty array.
      spec.deferredHostSettings = getDefferedHostSettings(hostCustomizations);

      return spec;
   }

   /**
    * Method to create remediation item according description key
    * and description icon class
    *
    * @param key is the resource key of the remediation item description
    * @param descriptionIcon is class for icon representation
    * @return remediation item
    */
   public RemediateItem createRemediateItem(final String key,
         final String descriptionIcon) {

      // The description is the string ModulesApiUtil returns for the key, and the icon class is
      // stored as passed.
      return new RemediateItem(ModulesApiUtil.getString(key), descriptionIcon);
   }

   /**
    * Method returns remediation item according preCheckValidationResults status
    *
    * @param preCheckValidationResults is object which holds remediation data
    * @return remediation item
    */
   public RemediateItem getRemediateDetails(
         final RemediateHostConfigData preCheckValidationResults) {
      // The checks run on every call, so the result follows the current contents of the config
      // data.
      State state = getRemediateState(preCheckValidationResults);

      // mapping statuses to remediate items
      Map<State, RemediateItem> remediateStateMap = createRemediateStateMap();

      // Every State value has an entry in createRemediateStateMap, so this lookup finds an item
      // for any state getRemediateState returns.
      RemediateItem remediateItem = remediateStateMap.get(state);
      return remediateItem;
   }

   /**
    * Get remediate status if it is presented
    * @param preCheckValidationResults is object which holds remediation data
    * @return valid status or empty string
    */
   public String getRemediateStatus(final RemediateHostConfigData preCheckValidationResults) {
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      // Stays empty when there is no apply data or no execute result wrapper.
      String remediateStatus = "";

      if (hostApplyConfigData != null && hostApplyConfigData.executeResultWrapper != null) {
         // The wrapper field is cast without a type check, so it must hold an
         // ExecuteResultWrapper.
         ExecuteResultWrapper executeResultWrapper =
               (ExecuteResultWrapper) hostApplyConfigData.executeResultWrapper;
         remediateStatus = executeResultWrapper.getExecuteResult().getStatus();
      }

      return remediateStatus;
   }

   /**
    * Method returns all exceptions and errors got during remediate execution
    *
    * @param preCheckValidationResults is object which holds remediation data
    * @return all errors as strings array
    */
   public String[] getErrors(final RemediateHostConfigData preCheckValidationResults) {
      // Order is the top-level error message, then the fault messages of a SystemError cause, then
      // executeResultErrors as stored. With no apply data the array is empty.
      List<String> errors = new ArrayList<>();
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;

      if (hostApplyConfigData != null && hostApplyConfigData.error != null) {
         errors.add(hostApplyConfigData.error.getLocalizedMessage());
         // Only a SystemError cause adds messages; any other cause contributes just the top-level
         // message above.
         if (hostApplyConfigData.error.getCause() instanceof SystemError) {
            LocalizableMessage[] localizedFaultMessages =
                  ((SystemError) hostApplyConfigData.error.getCause()).getFaultMessage();
            if (localizedFaultMessages != null) {
               for (LocalizableMessage message : localizedFaultMessages) {
                  errors.add(message.getMessage());
               }
            }
         }
      }

      if (hostApplyConfigData != null && hostApplyConfigData.executeResultErrors != null) {
         for (String error : hostApplyConfigData.executeResultErrors) {
            errors.add(error);
         }
      }

      return errors.toArray(new String[0]);
   }

   /**
    * Method returns all tasks got during remediate execution
    *
    * @param preCheckValidationResults is object which holds remediation data
    * @return all tasks as strings array
    */
   public String[] getTasks(final RemediateHostConfigData preCheckValidationResults) {
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;

      // remediationTasks is returned as stored. The empty array is only substituted when the apply
      // data itself is missing.
      return hostApplyConfigData != null ?
            hostApplyConfigData.remediationTasks : new String[0];
   }

   /**
    * Method to create children for particular node
    *
    * @param parentId is parent node id
    * @param messages are messages to be held by child nodes
    * @return list with children
    */
   public List<RemediateNode> createChildren(final int parentId, final String[] messages) {
      List<RemediateNode> children = new ArrayList<>();
      // Ids run consecutively from parentId + 1. With parentId 0 and three messages the children
      // get ids 1, 2 and 3, all with parent 0. An empty array gives an empty list.
      int childId = parentId + 1;
      for (String message : messages) {
         RemediateNode tempRemediateNode = new RemediateNode(parentId, childId++);
         tempRemediateNode.setDescription(message);
         children.add(tempRemediateNode);
      }
      return children;
   }

   /**
    * Checks the remediation requirements whether the host needs to be rebooted or not
    * @param preCheckValidationResults is object which holds remediation data
    * @return true if need to be rebooted
    */
   private boolean doesHostNeedToBeRebooted(final RemediateHostConfigData preCheckValidationResults) {
      // True when any requirement equals REBOOT_REQUIRED exactly; duplicates change nothing.
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      boolean result = false;

      if (hostApplyConfigData != null && hostApplyConfigData.remediationRequirements != null) {
         for (String requirement: hostApplyConfigData.remediationRequirements) {
            if (requirement.equals(RemediateConstants.REBOOT_REQUIRED)) {
               result = true;
               break;
            }
         }
      }
      return result;
   }

   /**
    * Checks the remediation requirements whether the host should be put into maintenance mode
    * @param preCheckValidationResults is object which holds remediation data
    * @return true if host need to be put in MM
    */
   private boolean isPutInMaintenanceModeRequired(final RemediateHostConfigData preCheckValidationResults) {
      // True when any requirement equals MAINTENANCE_MODE_REQUIERED exactly; a reboot requirement
      // alone does not count here.
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      boolean result = false;

      if (hostApplyConfigData != null && hostApplyConfigData.remediationRequirements != null) {
         for (String requirement: hostApplyConfigData.remediationRequirements) {
            if (requirement.equals(RemediateConstants.MAINTENANCE_MODE_REQUIERED)) {
               result = true;
               break;
            }
         }
      }
      return result;
   }

   /**
    * True only when the host is not already in maintenance mode, is not in a cluster with fully
    * automated DRS, and lists a maintenance mode or a reboot requirement. In a fully automated DRS
    * cluster getRemediateState reports instead that the host will be put in maintenance mode.
    */
   private boolean doesHostNeedToBeEnteredInMaintenanceMode(final RemediateHostConfigData preCheckValidationResults) {
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      boolean result = false;
      boolean inMaintenanceMode = preCheckValidationResults.inMaintenanceMode;
      boolean isHostInClusterFullyAutomatedDrs = isHostInClusterWithFullyAutomatedDrs(preCheckValidationResults);

      if (hostApplyConfigData != null && hostApplyConfigData.remediationRequirements != null
            && !isHostInClusterFullyAutomatedDrs && !inMaintenanceMode) {
         for (String requirement : hostApplyConfigData.remediationRequirements) {
            if (requirement.equals(RemediateConstants.MAINTENANCE_MODE_REQUIERED) ||
                  requirement.equals(RemediateConstants.REBOOT_REQUIRED)) {
               result = true;
               break;
            }
         }
      }
      return result;
   }

   /**
    * Creates remediate state and selects it according all statuses
    *
    * @param preCheckValidationResults is object which holds remediation data
    * @return state enum instance
    */
   private State getRemediateState(final RemediateHostConfigData preCheckValidationResults) {
      // Branch order sets precedence: missing data, then an apply error, then maintenance mode the
      // host must enter, then reboot, then maintenance mode done by DRS. Example with requirements
      // {rebootRequired} and the host not in maintenance mode: outside fully automated DRS the
      // result is HOST_CAN_NOT_BE_REMEDIATED_MM_AND_REBOOT_REQUIRED, and inside it
      // HOST_WILL_BE_PUT_IN_MM_AND_REQUIRES_REBOOT. If the host is already in maintenance mode,
      // the result is HOST_REQUIRES_REBOOT.
      boolean doesHostNeedToEnterInMm = doesHostNeedToBeEnteredInMaintenanceMode(preCheckValidationResults);
      boolean doesHostNeedToBeRebooted = doesHostNeedToBeRebooted(preCheckValidationResults);
      boolean hostInMaintenanceMode = preCheckValidationResults.inMaintenanceMode;
      boolean isHostInClusterWithFullyAutomatedDrs = isHostInClusterWithFullyAutomatedDrs(preCheckValidationResults);
      State hostNeedToNotBeRemediated;

      if (preCheckValidationResults.hostApplyConfigData == null) {
         hostNeedToNotBeRemediated = State.HOST_CAN_NOT_BE_REMEDIATED_THERE_IS_NO_DATA;
      } else if (preCheckValidationResults.hostApplyConfigData.error != null) {
         hostNeedToNotBeRemediated = State.HOST_CAN_NOT_BE_REMEDIATED_THERE_IS_ERROR;
      } else if (doesHostNeedToEnterInMm) {
         if (doesHostNeedToBeRebooted) {
            hostNeedToNotBeRemediated = State.HOST_CAN_NOT_BE_REMEDIATED_MM_AND_REBOOT_REQUIRED;
         } else {
            hostNeedToNotBeRemediated = State.HOST_CAN_NOT_BE_REMEDIATED_REQUIRES_MM;
         }
      } else if (doesHostNeedToBeRebooted) {
         if (isHostInClusterWithFullyAutomatedDrs && !hostInMaintenanceMode) {
            hostNeedToNotBeRemediated = State.HOST_WILL_BE_PUT_IN_MM_AND_REQUIRES_REBOOT;
         } else {
            hostNeedToNotBeRemediated = State.HOST_REQUIRES_REBOOT;
         }
      } else if (isHostInClusterWithFullyAutomatedDrs
            && !hostInMaintenanceMode
            && isPutInMaintenanceModeRequired(preCheckValidationResults)) {
         hostNeedToNotBeRemediated = State.HOST_WILL_BE_PUT_IN_MM;
      } else {
         hostNeedToNotBeRemediated = State.HOST_CAN_BE_REMEDIATED;
      }
      return hostNeedToNotBeRemediated;
   }

   /**
    * Mapping between state and the to be returned remediation item
    *
    * @return map with all available statuses and value for them
    */
   private Map<State, RemediateItem> createRemediateStateMap() {
      // A new State needs an entry here. Otherwise getRemediateDetails returns null and
      // getParentNodeByStatus fails reading it.
      Map<State, RemediateItem> remediateStateMap = new HashMap<>();

      remediateStateMap.put(State.HOST_CAN_NOT_BE_REMEDIATED_MM_AND_REBOOT_REQUIRED,
            createRemediateItem(
                  "remediateHostWizard.readyToCompletePage.hostRequriesRebootAndMM",
                  Icons.ERROR_ICON_CLASS));
      remediateStateMap.put(State.HOST_CAN_NOT_BE_REMEDIATED_REQUIRES_MM,
            createRemediateItem(
                  "remediateHostWizard.readyToCompletePage.hostRequriesMM",
                  Icons.ERROR_ICON_CLASS));
      remediateStateMap.put(State.HOST_WILL_BE_PUT_IN_MM_AND_REQUIRES_REBOOT,
            createRemediateItem(
                  "remediateHostWizard.readyToCompletePage.hostInDrsClusterRequriesRebootAndMM",
                  Icons.WARNING_ICON_CLASS));
      remediateStateMap.put(State.HOST_REQUIRES_REBOOT,
            createRemediateItem(
                  "remediateHostWizard.readyToCompletePage.hostHasRebootRequirment",
                  Icons.WARNING_ICON_CLASS));
      remediateStateMap.put(State.HOST_WILL_BE_PUT_IN_MM,
            createRemediateItem(
                  "remediateHostWizard.readyToCompletePage.hostInDrsClusterMM",
                  Icons.WARNING_ICON_CLASS));
      remediateStateMap.put(State.HOST_CAN_BE_REMEDIATED,
            createRemediateItem(
                  "remediateHostWizard.readyToCompletePage.hostWithoutRequirmets",
                  Icons.SUCCESS_ICON_CLASS));
      remediateStateMap.put(State.HOST_CAN_NOT_BE_REMEDIATED_THERE_IS_NO_DATA,
            createRemediateItem(
                  "remediateHostWizard.readyToCompletePage.errorNoData",
                  Icons.ERROR_ICON_CLASS));
      remediateStateMap.put(State.HOST_CAN_NOT_BE_REMEDIATED_THERE_IS_ERROR,
            createRemediateItem(
                  "remediateHostWizard.readyToCompletePage.error",
                  Icons.ERROR_ICON_CLASS));
      return remediateStateMap;
   }

   /**
    * Method checks if host belongs to Drs Cluster with Fully Automated Mode enabled
    *
    * @param preCheckValidationResults is object which holds remediation data
    * @return true if host belongs to Drs Cluster with Fully Automated Mode enabled
    */
   private boolean isHostInClusterWithFullyAutomatedDrs(
         final RemediateHostConfigData preCheckValidationResults) {
      boolean fullyAutomated = false;

      // Both fields must be non-null. If either is missing the host counts as not being in a fully
      // automated DRS cluster.
      if (preCheckValidationResults.defaultDrsBehavior != null
            && preCheckValidationResults.clusterDrsEnabled != null) {
         boolean clusterDrsEnabled = preCheckValidationResults.clusterDrsEnabled;
         // Compares the enum constant's name() with the string constant, so renaming the constant
         // changes the result.
         boolean fullyAutomatedDrsCluster = DefaultDrsBehaviorConstants.FULL_AUTOMATED
               .equals(preCheckValidationResults.defaultDrsBehavior.name());

         if (clusterDrsEnabled && fullyAutomatedDrsCluster) {
            fullyAutomated = true;
         }
      }

      return fullyAutomated;
   }

   /**
    * Helper method to transform list of HostCustomizationSetting objects into DynamicObject array
    * @param hostCustomizations is a list of host customization settings
    * @return The array of deferred host settings to be passed to host profile manager
    */
   private DynamicObject[] getDefferedHostSettings(final ArrayList<HostCustomizationSetting> hostCustomizations) {
      // One DynamicObject per setting, in list order, so the array length equals the list size.
      DynamicObject[] defferedSetttings = new DynamicObject[hostCustomizations.size()];
      int index = 0;
      DynamicObject tempDynamicObject;

      for (HostCustomizationSetting setting: hostCustomizations) {
         tempDynamicObject = new DynamicObject();
         tempDynamicObject.properties = getHostCustomizationsAsNameValue(setting);

         defferedSetttings[index++] = tempDynamicObject;
      }

      return defferedSetttings;
   }

   private NameValuePair[] getHostCustomizationsAsNameValue(
         final HostCustomizationSetting hostCustomizationSetting) {
      // Each setting becomes nine pairs in this fixed order, with the property names written as
      // shown.
      List<NameValuePair> hostCustomizationsArray = new ArrayList<>();

      hostCustomizationsArray.add(new NameValuePair("name", hostCustomizationSetting.name));
      hostCustomizationsArray.add(new NameValuePair("value", hostCustomizationSetting.value));
      hostCustomizationsArray.add(new NameValuePair("valueType", hostCustomizationSetting.valueType));
      hostCustomizationsArray.add(new NameValuePair("hostName", hostCustomizationSetting.hostName));
      hostCustomizationsArray.add(new NameValuePair("description", hostCustomizationSetting.description));
      hostCustomizationsArray.add(new NameValuePair("requiredValue", hostCustomizationSetting.requiredValue));
      hostCustomizationsArray.add(new NameValuePair("isRequired", hostCustomizationSetting.isRequired));
      hostCustomizationsArray.add(new NameValuePair("inputPath", hostCustomizationSetting.inputPath));
      hostCustomizationsArray.add(new NameValuePair("parameter", hostCustomizationSetting.parameter));

      return hostCustomizationsArray.toArray(new NameValuePair[0]);
   }

   /**
    * Gets the host requirements and wrap it into an HostRequirements object
    * @param preCheckValidationResults is applied config data object
    * @param hostRef is host reference
    * @return The host requirements object as expected by the host profile manager
    */
   private HostRequirements[] getHostRequierments(
         final RemediateHostConfigData preCheckValidationResults,
         final ManagedObjectReference hostRef) {
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      if (hostApplyConfigData != null
            && hostApplyConfigData.remediationRequirements != null
            && hostRef != null) {
         String[] remediationRequirements = hostApplyConfigData.remediationRequirements;
         HostRequirements requirement = new HostRequirements();
         requirement.hostRef = hostRef;
         requirement.remediationRequirements = remediationRequirements;
         // Always one element, because the spec covers only the single hostRef.
         HostRequirements[] hostRequirements = new HostRequirements[1];
         hostRequirements[0] = requirement;

         return hostRequirements;
      } else {
         return null;
      }
   }

   /**
    * Helper method to execution results as Map
    * @param hostRef is host reference
    * @param preCheckValidationResults contain validation results that we need to forward
    * @return Map with key hostId and value the execution results of this host
    */
   private Map<String, ExecuteResultWrapper> getExecutionResultsAsMap(final ManagedObjectReference hostRef,
         final RemediateHostConfigData preCheckValidationResults) {
      Map<String, ExecuteResultWrapper> executionMap = new HashMap<>();
      // Only this one host key is ever put into the map.
      String hostReferenceAsString = ManagedObjectUtil.morefToString(hostRef);
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;

      if (preCheckValidationResults != null && hostApplyConfigData != null
            && hostApplyConfigData.executeResultWrapper != null) {
         executionMap.put(
               hostReferenceAsString,
               (ExecuteResultWrapper) hostApplyConfigData.executeResultWrapper);
      }

      return executionMap;
   }

   private RemediateNode getParentNodeByStatus(final RemediateHostConfigData remediateHostConfigData) {
      // Root row with no parent and id 0. Host icon and name are copied straight from the config
      // data.
      RemediateNode parentNode = new RemediateNode(null, 0);
      parentNode.setHostIcon(remediateHostConfigData.hostPrimaryIconId);
      parentNode.setHostName(remediateHostConfigData.hostName);
      // The description and icon come from the state chosen by getRemediateState.
      RemediateItem remediateDetails = getRemediateDetails(remediateHostConfigData);
      parentNode.setDescription(remediateDetails.getDescription());
      parentNode.setDescriptionIcon(remediateDetails.getDescriptionIcon());
      return parentNode;
   }
}

package com.vmware.vsphere.client.hostprofile.data.h5.remediate.util;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.data.ExecuteResultWrapper;
import com.vmware.vsphere.client.hostprofile.data.HostApplyConfigData;
import com.vmware.vsphere.client.hostprofile.data.HostRequirements;
import com.vmware.vsphere.client.hostprofile.data.RemediateHostConfigData;
import com.vmware.vsphere.client.hostprofile.data.RemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationSetting;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.tree.RemediateNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This helper class provide common functions used in the process of remediate and
 * pre-check remediate for a particulare host.
 */
public class PrecheckRemediateHelper {

   /**
    * Creates a parent node with host details like host name, host icon, execution status of the
    * remediation process.
    *
    * @param preCheckValidationResults - validations results of the selected host.
    * @return list of nodes which includes parent node and children node.
    * In case of remediate process it is possible to have only a parent node created.
    */
   public List<RemediateNode> createNodeTree(RemediateHostConfigData preCheckValidationResults) {
      // The parent node is always first in the list, followed by its children in the order the
      // builder returns them.
      List<RemediateNode> nodes = new ArrayList<>();
      RemediateItemBuilder builder = new RemediateItemBuilder();
      RemediateNode parentRemediateNode = getParentNodeByStatus(preCheckValidationResults);
      nodes.add(parentRemediateNode);
      // Children are numbered from the parent id plus one. The parent id is 0, so the children get
      // ids 1, 2, 3 and so on.
      nodes.addAll(builder.getChildren(parentRemediateNode.getId(), preCheckValidationResults));
      return nodes;
   }

   /**
    * Creates a remediation specification which is passed later in the call to perform
    * remediation of the set of hosts selected because of the profile.
    *
    * @param associatedProfile {@link ManagedObjectReference} to the profile which needs to be applied
    * @param hostCustomizations {@link HostCustomizationSetting} which is modified by the user.
    * @param preCheckValidationResults - validations result for the current host
    * @param hostRef {@link ManagedObjectReference} of the host
    * @return {@link RemediationSpec} remediation specification for the host.
    */
   public RemediationSpec getRemediationSpec(ManagedObjectReference associatedProfile,
         ArrayList<HostCustomizationSetting> hostCustomizations,
         RemediateHostConfigData preCheckValidationResults, ManagedObjectReference hostRef) {
      RemediationSpec spec = new RemediationSpec();
      spec.profileReference = associatedProfile;
      // The map is keyed by the string form of hostRef. It is empty rather than null when there is
      // no execute result.
      spec.hostsExecutionResults = getExecutionResultsAsMap(hostRef, preCheckValidationResults);
      spec.hostRequirements = getHostRequierments(preCheckValidationResults, hostRef);
      // This is set to true unconditionally. Whether this host actually needs a reboot is carried
      // separately in hostRequirements.
      spec.rebootHosts = true;
      // The settings keep the order of hostCustomizations, one DynamicObject per setting.
      spec.deferredHostSettings = getDefferedHostSettings(hostCustomizations);
      return spec;
   }

   /**
    * Creates a remediation item which is added as description and description icon in the
    * remediation parent node in the tree.
    *
    * @param key localization key of the text to be added
    * @param descriptionIcon icon to be added
    * @return Remediation item which is added in the tree as description
    */
   public RemediateItem createRemediateItem(String key, String descriptionIcon) {
      return new RemediateItem(HostProfileUtils.getLocalizedString(key), descriptionIcon);
   }

	/**
	 * Maps the host's pre-check data to the description text and icon shown on the parent node.
	 * Every state getRemediateState can return has an entry in the state map, so this does not
	 * return null. The map and its localized strings are rebuilt on every call.
	 */
	public RemediateItem getRemediateDetails(
			RemediateHostConfigData preCheckValidationResults) {
		RemediateConstants.State state = getRemediateState(preCheckValidationResults);
		Map<RemediateConstants.State, RemediateItem> remediateStateMap = createRemediateStateMap();
		RemediateItem remediateItem = remediateStateMap.get(state);
		return remediateItem;
	}

   /**
    * Extract the remediation status from the hostApplyConfigData.
    * The status is populated from executeResultWrapper.executeResult.status.
    *
    * @param preCheckValidationResults contains the results of pre-check validation and remediation.
    *
    * @return string which holds the current status of the remediation for the host.
    */
   public String getRemediateStatus(RemediateHostConfigData preCheckValidationResults) {
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      // Returns "" rather than null when there is no apply data or no execute result. The builder
      // does not find "" among its known statuses, so that case falls into its error branch.
      String remediateStatus = "";
      if (hostApplyConfigData != null && hostApplyConfigData.executeResultWrapper != null) {
         // The cast assumes executeResultWrapper always holds an ExecuteResultWrapper.
         ExecuteResultWrapper executeResultWrapper = (ExecuteResultWrapper) hostApplyConfigData.executeResultWrapper;
         remediateStatus = executeResultWrapper.getExecuteResult().getStatus();
      }
      return remediateStatus;
   }

   /**
    * Extract the errors from the hostApplyConfigData. The error could be extracted  from data.
    * There are two method for extracting data - it could be error or executeResultErrors.
    *
    * @param preCheckValidationResults contains the results of pre-check validation and remediation.
    *
    * @return string array of errors. If there are no errors in the hostApplyConfigData then
    * the result is empty array.
    */
   public String[] getErrors(RemediateHostConfigData preCheckValidationResults) {
      // Order of the result: the top-level error message first, then any SystemError fault
      // messages, then executeResultErrors.
      List<String> errors = new ArrayList<>();
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      if (hostApplyConfigData != null && hostApplyConfigData.error != null) {
         errors.add(hostApplyConfigData.error.getLocalizedMessage());
         // Only a SystemError cause contributes its fault messages. Any other cause adds nothing
         // beyond the top-level message.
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
    * Extract the tasks performed from the hostApplyConfigData.
    * The tasks are retrieved from hostApplyConfigData.remediationTasks.
    *
    * @param preCheckValidationResults contains the results of pre-check validation and remediation.
    *
    * @return string array of tasks. If there is no hostApplyConfigData then
    * the result is the empty array.
    */
   public String[] getTasks(RemediateHostConfigData preCheckValidationResults) {
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      // Returns the remediationTasks array itself when apply data exists. It returns a new empty
      // array only when hostApplyConfigData is null.
      return (hostApplyConfigData != null) ? hostApplyConfigData.remediationTasks : new String[0];
   }

   /**
    * Generate children nodes for each description retrieved from hostApplyConfigDetails.
    *
    * @param parentId Id of the parent node. The id is automatically generated during the execution.
    * @param messages the array of messages to be converted to nodes children.
    *
    * @return list of {@link RemediateNode}
    *
    */
   public List<RemediateNode> createChildren(int parentId, String[] messages) {
      List<RemediateNode> children = new ArrayList<>();
      // Ids run consecutively after parentId. For example, parentId 0 with three messages gives
      // ids 1, 2 and 3. An empty array gives an empty list.
      int childId = parentId + 1;
      for (String message : messages) {
         RemediateNode tempRemediateNode = new RemediateNode(parentId, childId++);
         tempRemediateNode.setDescription(message);
         children.add(tempRemediateNode);
      }
      return children;
   }

   // Private methods
   private boolean doesHostNeedToBeRebooted(RemediateHostConfigData preCheckValidationResults) {
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      boolean result = false;
      if (hostApplyConfigData != null && hostApplyConfigData.remediationRequirements != null) {

         // The match on "rebootRequired" is exact and case-sensitive.
         for(String requirement : hostApplyConfigData.remediationRequirements) {
            if(requirement.equals("rebootRequired")) {
               result = true;
               break;
            }
         }
      }
      return result;
   }

   private boolean isPutInMaintenanceModeRequired(RemediateHostConfigData preCheckValidationResults) {
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      boolean result = false;
      if (hostApplyConfigData != null && hostApplyConfigData.remediationRequirements != null) {

         // This checks only "maintenanceModeRequired". A reboot requirement alone does not make it
         // true.
         for(String requirement : hostApplyConfigData.remediationRequirements) {
            if(requirement.equals("maintenanceModeRequired")) {
               result = true;
               break;
            }
         }
      }
      return result;
   }

   /**
    * True only when the user must put the host into maintenance mode before remediating. A host
    * already in maintenance mode, or in a fully automated DRS cluster, never needs this. Either a
    * maintenance-mode requirement or a reboot requirement counts.
    */
   private boolean doesHostNeedToBeEnteredInMaintenanceMode(RemediateHostConfigData
		   preCheckValidationResults) {
		   HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
		   boolean result = false;
		   boolean inMaintenanceMode = preCheckValidationResults.inMaintenanceMode;
		   boolean isHostInClusterFullyAutomatedDrs = isHostInClusterWithFullyAutomatedDrs
		      (preCheckValidationResults);
		   if (hostApplyConfigData != null && hostApplyConfigData.remediationRequirements != null) {
		      // For these hosts getRemediateState reports that the host will be put in maintenance
		      // mode, or that it only needs a reboot, instead of blocking.
		      if(isHostInClusterFullyAutomatedDrs || inMaintenanceMode) {
			      return result;
			   }
			   for(String requirement : hostApplyConfigData.remediationRequirements) {
			      if(requirement.equals("maintenanceModeRequired") ||
			         requirement.equals("rebootRequired")) {
			         result = true;
			         break;
			      }
			   }
		   }
		return result;
	}

	/**
	 * The order of the checks matters. Missing data is tested before the error field is read. An
	 * error outranks any requirement. A manual maintenance-mode need outranks the DRS-driven
	 * states. The flags above can be computed before the null check because each helper checks for
	 * missing data itself.
	 */
	private RemediateConstants.State getRemediateState(RemediateHostConfigData preCheckValidationResults) {
		boolean doesHostNeedToEnterInMm = doesHostNeedToBeEnteredInMaintenanceMode(preCheckValidationResults);
		boolean doesHostNeedToBeRebooted = doesHostNeedToBeRebooted(preCheckValidationResults);
		boolean hostInMaintenanceMode = preCheckValidationResults.inMaintenanceMode;
		boolean isHostInClusterWithFullyAutomatedDrs = isHostInClusterWithFullyAutomatedDrs
		   (preCheckValidationResults);

		if(preCheckValidationResults.hostApplyConfigData == null) {
			return RemediateConstants.State.HOST_CAN_NOT_BE_REMEDIATED_THERE_IS_NO_DATA;
		}
		else if(preCheckValidationResults.hostApplyConfigData.error != null) {
			return RemediateConstants.State.HOST_CAN_NOT_BE_REMEDIATED_THERE_IS_ERROR;
		}
		else if(doesHostNeedToEnterInMm) {
			if(doesHostNeedToBeRebooted) {
				return RemediateConstants.State.HOST_CAN_NOT_BE_REMEDIATED_MM_AND_REBOOT_REQUIRED;
			} else {
				return RemediateConstants.State.HOST_CAN_NOT_BE_REMEDIATED_REQUIRES_MM;
			}
		} else if(doesHostNeedToBeRebooted){
			// Example: fully automated DRS, not in maintenance mode, requirements
			// {"rebootRequired"} gives HOST_WILL_BE_PUT_IN_MM_AND_REQUIRES_REBOOT. The same
			// requirements on a host already in maintenance mode give HOST_REQUIRES_REBOOT.
			if(isHostInClusterWithFullyAutomatedDrs && !hostInMaintenanceMode) {
				return RemediateConstants.State.HOST_WILL_BE_PUT_IN_MM_AND_REQUIRES_REBOOT;
			} else {
				return RemediateConstants.State.HOST_REQUIRES_REBOOT;
			}
		}  else {
			// A "maintenanceModeRequired" requirement on a host already in maintenance mode falls
			// through to HOST_CAN_BE_REMEDIATED.
			if(isHostInClusterWithFullyAutomatedDrs && !hostInMaintenanceMode &&
				isPutInMaintenanceModeRequired(preCheckValidationResults)) {
				return RemediateConstants.State.HOST_WILL_BE_PUT_IN_MM;
			}
		}
		return RemediateConstants.State.HOST_CAN_BE_REMEDIATED;
	}

	/**
	 * This must hold an entry for every state getRemediateState returns. A missing entry would
	 * make getRemediateDetails return null, and getParentNodeByStatus would then fail.
	 */
	private Map<RemediateConstants.State, RemediateItem> createRemediateStateMap() {
		Map<RemediateConstants.State, RemediateItem> remediateStateMap = new HashMap<RemediateConstants.State, RemediateItem>();
		remediateStateMap
				.put(RemediateConstants.State.HOST_CAN_NOT_BE_REMEDIATED_MM_AND_REBOOT_REQUIRED,
						createRemediateItem(
								"remediateHostWizard.readyToCompletePage.hostRequriesRebootAndMM",
								"vx-icon-error"));
		remediateStateMap
				.put(RemediateConstants.State.HOST_CAN_NOT_BE_REMEDIATED_REQUIRES_MM,
						createRemediateItem(
								"remediateHostWizard.readyToCompletePage.hostRequriesMM",
								"vx-icon-error"));
		remediateStateMap
				.put(RemediateConstants.State.HOST_WILL_BE_PUT_IN_MM_AND_REQUIRES_REBOOT,
						createRemediateItem(
								"remediateHostWizard.readyToCompletePage.hostInDrsClusterRequriesRebootAndMM",
								"vx-icon-warn"));
		remediateStateMap.put(RemediateConstants.State.HOST_REQUIRES_REBOOT,
				createRemediateItem(
						"remediateHostWizard.readyToCompletePage.hostHasRebootRequirment",
						"vx-icon-warn"));
		remediateStateMap.put(RemediateConstants.State.HOST_WILL_BE_PUT_IN_MM,
				createRemediateItem(
						"remediateHostWizard.readyToCompletePage.hostInDrsClusterMM",
						"vx-icon-warn"));
		remediateStateMap.put(RemediateConstants.State.HOST_CAN_BE_REMEDIATED,
				createRemediateItem(
						"remediateHostWizard.readyToCompletePage.hostWithoutRequirmets",
						"vx-icon-compliant"));
		remediateStateMap
				.put(RemediateConstants.State.HOST_CAN_NOT_BE_REMEDIATED_THERE_IS_NO_DATA,
						createRemediateItem(
								"remediateHostWizard.readyToCompletePage.errorNoData",
								"vx-icon-error"));
		remediateStateMap.put(RemediateConstants.State.HOST_CAN_NOT_BE_REMEDIATED_THERE_IS_ERROR,
				createRemediateItem(
						"remediateHostWizard.readyToCompletePage.error",
						"vx-icon-error"));
		return remediateStateMap;
	}

   private boolean isHostInClusterWithFullyAutomatedDrs(RemediateHostConfigData
      preCheckValidationResults) {

      // Both Boolean and enum fields must be non-null. If either is null, the host is treated as
      // not being in a fully automated DRS cluster.
      boolean fullyAutomated = false;

      if (preCheckValidationResults.defaultDrsBehavior != null &&
            preCheckValidationResults.clusterDrsEnabled != null) {
         boolean clusterDrsEnabled = preCheckValidationResults.clusterDrsEnabled;
         // This compares the enum constant's name, so it depends on the constant being named
         // exactly "fullyAutomated".
         boolean fullyAutomatedDrsCluster = "fullyAutomated".equals(
               preCheckValidationResults.defaultDrsBehavior.name());
         if (clusterDrsEnabled && fullyAutomatedDrsCluster) {
            fullyAutomated = true;
         }
      }

      return fullyAutomated;
   }

   private DynamicObject[] getDefferedHostSettings(ArrayList<HostCustomizationSetting> hostCustomizations) {
      // hostCustomizations must not be null. An empty list gives an empty array.
      DynamicObject[] defferedSetttings = new DynamicObject[hostCustomizations.size()];
      int index = 0;
      for (HostCustomizationSetting setting : hostCustomizations) {
         DynamicObject tempDynamicObject = new DynamicObject();
         tempDynamicObject.properties = getHostCustomizationsAsNameValue(setting);
         defferedSetttings[index++] = tempDynamicObject;
      }
      return defferedSetttings;
   }

   private NameValuePair[] getHostCustomizationsAsNameValue(HostCustomizationSetting hostCustomizationSetting) {
      // The nine names and their order are fixed. Field values are passed through as they are,
      // including nulls.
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

   private HostRequirements[] getHostRequierments(RemediateHostConfigData preCheckValidationResults,
         ManagedObjectReference hostRef) {
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      if (hostApplyConfigData != null &&
            hostApplyConfigData.remediationRequirements != null &&
            hostRef != null) {
         String[] remediationRequirements = hostApplyConfigData.remediationRequirements;
         // The result has exactly one element, for hostRef.
         HostRequirements[] hostRequirements = new HostRequirements[1];
         HostRequirements requirement = new HostRequirements();
         requirement.hostRef = hostRef;
         requirement.remediationRequirements = remediationRequirements;
         hostRequirements[0] = requirement;
         return hostRequirements;
      } else {
         // Returns null, not an empty array, when there are no requirements or no host reference.
         return null;
      }
   }

   private Map<String, ExecuteResultWrapper> getExecutionResultsAsMap(
         ManagedObjectReference hostRef,
         RemediateHostConfigData preCheckValidationResults) {
      Map<String, ExecuteResultWrapper> executionMap = new HashMap<>();
      // hostRef is converted before any of the checks below.
      String hostReferenceAsString = ManagedObjectUtil.morefToString(hostRef);
      HostApplyConfigData hostApplyConfigData = preCheckValidationResults.hostApplyConfigData;
      if (preCheckValidationResults != null &&
            hostApplyConfigData != null &&
            hostApplyConfigData.executeResultWrapper != null) {
         executionMap.put(hostReferenceAsString, (ExecuteResultWrapper) hostApplyConfigData.executeResultWrapper);
      }
      return executionMap;
   }

   private RemediateNode getParentNodeByStatus(RemediateHostConfigData remediateHostConfigData) {
      // A null parent id together with id 0 marks the root. createChildren numbers its children
      // starting at 1.
      RemediateNode parentNode = new RemediateNode(null, 0);
      parentNode.setHostIcon(remediateHostConfigData.hostPrimaryIconId);
      parentNode.setHostName(remediateHostConfigData.hostName);
      RemediateItem remediateDetails = getRemediateDetails(remediateHostConfigData);
      parentNode.setDescription(remediateDetails.getDescription());
      parentNode.setDescriptionIcon(remediateDetails.getDescriptionIcon());
      return parentNode;
   }
}

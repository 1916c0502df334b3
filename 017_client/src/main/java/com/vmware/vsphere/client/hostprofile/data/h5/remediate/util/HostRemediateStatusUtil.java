/*
 * Builds HostRemediateResult objects for the host remediation wizard from three kinds of server
 * data: a task-list precheck, an apply-config-spec precheck and a final apply result. Each public
 * method creates a new result and picks one status text and icon pair. The text comes from
 * resource keys resolved through ModulesApiUtil. It then fills the message list from faults,
 * execute errors or task descriptions. Shared private helpers scan requirement strings for reboot
 * and maintenance-mode entries and turn MethodFault chains into plain strings. Only the static
 * icon and key constants are kept between calls.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate.util;

import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.fault.HostConfigFailed;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.host.ExecuteResult;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.hostprofile.data.RemediationTaskListData;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.HostRemediateResult;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HostRemediateStatusUtil {
   /**
    * CSS icon class names placed on HostRemediateResult, one for each kind of status the methods
    * below can report.
    */
   static String ICON_ERROR = "vx-icon-error";
   static String ICON_WARNING = "vx-icon-warn";
   static String ICON_SUCCESS = "vx-icon-statusCompliant";
   static String ICON_NOT_COMPLIANT = "vx-icon-statusNotCompliant";
   static String ICON_UNKNOWN = "vsphere-icon-status-unknown";

   /**
    * Resource keys for the task-list precheck; REMEDIATION_CANNOT_START and REBOOT_REQUIRED take
    * one formatting argument, HOST_NOT_IN_MM takes none.
    */
   static final String REMEDIATION_CANNOT_START =
      "precheckResultsDialog.reviewRemediateTasksList.error";
   static final String HOST_NOT_IN_MM =
      "precheckResultsDialog.reviewRemediateTasksList.hostNotInMMode";
   static final String REBOOT_REQUIRED =
      "precheckResultsDialog.reviewRemediateTasksList.rebootRequired";

   /**
    * Chooses one of three outcomes, in this order: a task-list error wins over the
    * maintenance-mode check, which wins over the compliance status. For example, with no error and
    * requirements ["maintenanceModeRequired"] and a host not in maintenance mode, the result is a
    * warning marked unavailable.
    */
   public static HostRemediateResult get60PrecheckResult(
         final RemediationTaskListData remediationTaskListData,
         final H5HostComplianceData complianceResult, final String hostName,
         final boolean isHostInMaintenanceMode) {
      HostRemediateResult hostRemediateResult = new HostRemediateResult();
      if (remediationTaskListData != null) {
         if (remediationTaskListData.error != null) {
            String errorMessage = remediationTaskListData.error.getMessage();
            // The raw error message is passed as the format argument, so the localized text embeds
            // the server's wording.
            String localizedErrorMessage =
               ModulesApiUtil.getString(REMEDIATION_CANNOT_START, errorMessage);
            hostRemediateResult.setStatusText(localizedErrorMessage);
            hostRemediateResult.setStatusIcon(ICON_WARNING);
            hostRemediateResult.setIsHostAvailableForRemediation(false);
         } else if (isPutInMaintenanceModeRequired(remediationTaskListData.remediationRequirements)
               && !isHostInMaintenanceMode) {
            // Hosts that need maintenance mode but are not yet in it are blocked here, even when
            // the data has no error.
            hostRemediateResult.setStatusIcon(ICON_WARNING);
            hostRemediateResult.setStatusText(ModulesApiUtil.getString(HOST_NOT_IN_MM));
            hostRemediateResult.setIsHostAvailableForRemediation(false);
         } else {
            // complianceResult must be non-null on this path; a status string outside the three
            // known values still gets ICON_UNKNOWN.
            String statusIcon = getComplianceStatusIcon(complianceResult.getComplianceStatus());
            String complianceStatusMessage =
               HostProfileComplianceDataUtil.getComplianceStatusLocalized(complianceResult.getComplianceStatus());
            hostRemediateResult.setStatusText(complianceStatusMessage);
            hostRemediateResult.setStatusIcon(statusIcon);

            // Replaces only the text set just above, so the icon still reflects compliance while
            // the text warns about the reboot for the named host.
            if (isRebootRequired(remediationTaskListData.remediationRequirements)) {
               hostRemediateResult.setStatusText(ModulesApiUtil.getString(REBOOT_REQUIRED, hostName));
            }

            hostRemediateResult.setIsHostAvailableForRemediation(true);
         }

         // Task names are copied for both the error and the success outcomes, so the wizard can
         // list them even when remediation is blocked.
         List<String> tasks = new ArrayList<>();
         if (remediationTaskListData.remediationTasks != null) {
            for (String task : remediationTaskListData.remediationTasks) {
               tasks.add(task);
            }
         }
         hostRemediateResult.setMessages(tasks);

      } else {
         // Reached when no task-list data was returned for the host at all; the message list is
         // left as the result's default.
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.readyToCompletePage.error"));
         hostRemediateResult.setStatusIcon(ICON_ERROR);
         hostRemediateResult.setIsHostAvailableForRemediation(false);
      }

      return hostRemediateResult;
   }

   /**
    * Reports either the fault from the apply spec as an error with detail messages, or the spec's
    * task descriptions with a status derived from requirements, maintenance mode and DRS
    * automation.
    */
   public static HostRemediateResult getPrecheckResult(
         ProfileManager.ApplyHostConfigSpec precheckRemediationResult,
         Boolean clusterDrsEnabled, DrsConfigInfo.DrsBehavior defaultDrsBehavior, boolean inMaintenanceMode) {
      HostRemediateResult hostPrecheckResult = new HostRemediateResult();
      if (precheckRemediationResult != null) {
         // Fault data is turned into a MethodFault; a null result means the precheck produced no
         // fault and the success branch runs.
         MethodFault error = MixedUtil.getMethodFault(
               precheckRemediationResult.getFaultData());
         if (error != null) {
            hostPrecheckResult
                  .setStatusText(ModulesApiUtil.getString("remediateHostWizard.readyToCompletePage.error"));
            hostPrecheckResult.setStatusIcon(ICON_ERROR);
            // HostConfigFailed is handled apart so its nested failures are expanded, not just its
            // top-level text.
            if (error instanceof HostConfigFailed) {
               HostConfigFailed hostConfigError = (HostConfigFailed)error;
               addHostConfigFaultMessages(hostPrecheckResult.getMessages(), hostConfigError);
            } else {
               addFaultMessages(hostPrecheckResult.getMessages(), error);
            }

            // Falls back to the fault's raw message so the error branch always lists at least one
            // entry.
            if (hostPrecheckResult.getMessages().isEmpty()) {
               hostPrecheckResult.getMessages().add(error.getMessage());
            }

            // A needInput status adds a hint about deferred settings after the fault messages.
            if (ExecuteResult.Status.needInput.name().equals(precheckRemediationResult.status)) {
               hostPrecheckResult.getMessages().add(
                     ModulesApiUtil.getString("deferredSettings.executeErrorsNeedInput"));
            }

            // Per-setting execute errors are appended last; null entries and entries without a
            // message are skipped.
            if (precheckRemediationResult.error != null) {
               for (ExecuteResult.ExecuteError executeError : precheckRemediationResult.error) {
                  if (executeError != null && executeError.message != null) {
                     hostPrecheckResult
                           .getMessages()
                              .add(HostProfileUtils.getLocalizedMessage(executeError.message));
                  }
               }
            }
         } else {
            // On success the task descriptions become the message list, in server order.
            if (precheckRemediationResult.taskDescription != null) {
               for (LocalizableMessage taskDescription : precheckRemediationResult.taskDescription) {
                  hostPrecheckResult.getMessages().add(HostProfileUtils.getLocalizedMessage(taskDescription));
               }
            }
            // Only an enabled cluster with fullyAutomated default behavior counts; DRS can then
            // move the host into maintenance mode itself.
            boolean isInFullyAutomatedDrsCluster =
               isHostInFullyAutomatedDrsCluster(clusterDrsEnabled, defaultDrsBehavior);
            // Sets only the status text and icon; the messages added above are kept.
            setHostPrecheckState(hostPrecheckResult,
                  precheckRemediationResult.taskListRequirement, isInFullyAutomatedDrsCluster,
                  inMaintenanceMode);
         }
      } else {
         // No spec at all yields an error with no messages.
         hostPrecheckResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.readyToCompletePage.errorNoData"));
         hostPrecheckResult.setStatusIcon(ICON_ERROR);
      }
      return hostPrecheckResult;
   }

   /**
    * Needs both a result and a non-null status; otherwise it reports remediation as not available
    * with no messages.
    */
   public static HostRemediateResult getRemediateResult(
         ProfileManager.ApplyHostConfigResult remediationResult) {
      HostRemediateResult hostRemediateResult = new HostRemediateResult();
      if (remediationResult != null && remediationResult.status != null) {
         // Sets the status first; the errors loop below only appends messages and never changes
         // the status.
         setRemediateStatus(hostRemediateResult, remediationResult.status);

         if (remediationResult.errors != null) {
            // Each error is sent to the most specific helper; HostConfigFailed is tested before
            // the general MethodFault branch so its failures array is expanded.
            for (Exception error : remediationResult.errors) {
               if (error instanceof HostConfigFailed) {
                  HostConfigFailed hostConfigError = (HostConfigFailed)error;
                  addHostConfigFaultMessages(hostRemediateResult.getMessages(), hostConfigError);
               } else if (error instanceof MethodFault) {
                  MethodFault methodFault = (MethodFault)error;
                  addFaultMessages(hostRemediateResult.getMessages(), methodFault);
               } else if ((error instanceof InvalidArgument)
                     && StringUtils.isEmpty(error.getLocalizedMessage())) {
                  InvalidArgument invalidArgument = (InvalidArgument)error;
                  addInvalidArgumentErrorMessage(hostRemediateResult.getMessages(), invalidArgument);
               } else {
                  // Any other exception adds its localized message only when that message is
                  // non-empty, so an error can leave no trace in the list.
                  addErrorMessages(hostRemediateResult.getMessages(), error);
               }
            }
         }
      } else {
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.remediationResults.remediationNotAvailable"));
         hostRemediateResult.setStatusIcon(ICON_ERROR);
      }
      return hostRemediateResult;
   }

   /**
    * Adds the fault's own localized text, then the messages of each nested failure; failures that
    * are not MethodFault instances are ignored.
    */
   private static void addHostConfigFaultMessages(List<String> messages,
         HostConfigFailed hostConfigError) {
      if (StringUtils.isNotEmpty(hostConfigError.getLocalizedMessage())) {
         messages.add(hostConfigError.getLocalizedMessage());
      }
      Exception[] failures = hostConfigError.getFailure();
      if (failures != null && failures.length > 0) {
         for (Exception failureError : failures) {
            if (failureError instanceof MethodFault) {
               MethodFault methodFault = (MethodFault)failureError;
               addFaultMessages(messages, methodFault);
            }
         }
      }
   }

   private static void addErrorMessages(List<String> messages, Exception error) {
      if (StringUtils.isNotEmpty(error.getLocalizedMessage())) {
         messages.add(error.getLocalizedMessage());
      }
   }

   /**
    * Builds a localized message with the invalid property name as its argument, for faults that
    * have no localized text of their own.
    */
   private static void addInvalidArgumentErrorMessage(final List<String> messages,
                                                      InvalidArgument error) {
      String invalidProperty = error.getInvalidProperty();
      String localizedMessage = ModulesApiUtil.getString(
            "remediateHostWizard.remediationResults.invalidArgument", invalidProperty);
      messages.add(localizedMessage);
   }

   /**
    * Adds one summary line, preferring the localized message over the plain one, then every
    * localizable fault message.
    */
   private static void addFaultMessages(List<String> messages, MethodFault methodFault) {
      if (StringUtils.isNotEmpty(methodFault.getLocalizedMessage())) {
         messages.add(methodFault.getLocalizedMessage());
      } else if (StringUtils.isNotEmpty(methodFault.getMessage())) {
         messages.add(methodFault.getMessage());
      }

      // When the fault has no fault messages of its own, those of its direct cause are used; this
      // looks only one level down.
      LocalizableMessage[] localizableMessages = methodFault.getFaultMessage();
      if ((localizableMessages == null || localizableMessages.length == 0)
            && methodFault.getFaultCause() instanceof MethodFault) {
         MethodFault faultCause = (MethodFault)methodFault.getFaultCause();
         localizableMessages = faultCause.getFaultMessage();
      }

      if (localizableMessages != null) {
         for (LocalizableMessage localizableMessage : localizableMessages) {
            messages.add(localizableMessage.getMessage());
         }
      }
   }

   /**
    * Applies a priority ladder. With requirements ["rebootRequired"], a fully automated DRS
    * cluster and a host not in maintenance mode, the first test is false because of DRS, so the
    * reboot branch gives the DRS warning. Without DRS, the first test is true and the result is an
    * error.
    */
   private static void setHostPrecheckState(HostRemediateResult hostRemediateResult,
         String[] remediateRequirements, boolean isInFullyAutomatedDrsCluster,
         boolean hostIsInMaintenanceMode) {
      // True only when the host is neither in maintenance mode nor in a fully automated DRS
      // cluster and needs maintenance mode or a reboot; the user must then act, so both texts
      // below use the error icon.
      if (hasHostToBePutInMaintenanceMode(remediateRequirements, isInFullyAutomatedDrsCluster,
            hostIsInMaintenanceMode)) {
         if (isRebootRequired(remediateRequirements)) {
            hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.readyToCompletePage.hostRequriesRebootAndMM"));
            hostRemediateResult.setStatusIcon(ICON_ERROR);
         } else {
            hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.readyToCompletePage.hostRequriesMM"));
            hostRemediateResult.setStatusIcon(ICON_ERROR);
         }
      } else if (isRebootRequired(remediateRequirements)) {
         if (isInFullyAutomatedDrsCluster && !hostIsInMaintenanceMode) {
            hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.readyToCompletePage.hostInDrsClusterRequriesRebootAndMM"));
            hostRemediateResult.setStatusIcon(ICON_WARNING);
         } else {
            hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.readyToCompletePage.hostHasRebootRequirment"));
            hostRemediateResult.setStatusIcon(ICON_WARNING);
         }
      } else if (isInFullyAutomatedDrsCluster && !hostIsInMaintenanceMode && isPutInMaintenanceModeRequired(remediateRequirements)) {
         // DRS will enter maintenance mode for this host, so a requirement for it is only a
         // warning.
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.readyToCompletePage.hostInDrsClusterMM"));
         hostRemediateResult.setStatusIcon(ICON_WARNING);
      } else {
         // Reached with no reboot or maintenance-mode requirement, or when the host is already in
         // maintenance mode and only maintenance mode is required.
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.readyToCompletePage.hostWithoutRequirmets"));
         hostRemediateResult.setStatusIcon(ICON_SUCCESS);
      }
   }

   /**
    * A null Boolean counts as DRS disabled, so missing cluster data never gives the DRS-specific
    * texts.
    */
   private static boolean isHostInFullyAutomatedDrsCluster(Boolean clusterDrsEnabled,
         DrsConfigInfo.DrsBehavior defaultDrsBehavior) {
      return clusterDrsEnabled != null && clusterDrsEnabled
            && DrsConfigInfo.DrsBehavior.fullyAutomated.equals(defaultDrsBehavior);
   }

   /**
    * Both boolean flags are OR'd in the early return, so their order at the call site does not
    * change the result; a null array means no requirement.
    */
   private static boolean hasHostToBePutInMaintenanceMode(String[] remediateRequirements,
         boolean hostInMaintenance, boolean hostInDrsCluster) {
      if (hostInMaintenance || hostInDrsCluster || remediateRequirements == null) {
         return false;
      }
      for (String remediateRequirement : remediateRequirements) {
         if (ProfileManager.TaskListRequirement.maintenanceModeRequired.name().equals(remediateRequirement)
               || ProfileManager.TaskListRequirement.rebootRequired.name().equals(remediateRequirement)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Exact, case-sensitive match against the enum constant name; a null or empty array means no
    * reboot is needed.
    */
   private static boolean isRebootRequired(String[] remediateRequirements) {
      if (remediateRequirements == null) {
         return false;
      }
      for (String remediateRequirement : remediateRequirements) {
         if (ProfileManager.TaskListRequirement.rebootRequired.name().equals(remediateRequirement)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Same scan as isRebootRequired but for the maintenanceModeRequired constant name.
    */
   private static boolean isPutInMaintenanceModeRequired(
         String[] remediateRequirements) {
      if (remediateRequirements == null) {
         return false;
      }
      for (String remediateRequirement : remediateRequirements) {
         if (ProfileManager.TaskListRequirement.maintenanceModeRequired.name().equals(remediateRequirement)) {
            return true;
         }
      }
      return false;
   }

   /**
    * The status string must exactly match a Status constant name for valueOf to succeed. Both
    * reboot-failure statuses share one text and a warning icon; any constant not listed falls to
    * the unknown-status error.
    */
   private static void setRemediateStatus(HostRemediateResult hostRemediateResult, String status) {
      ProfileManager.ApplyHostConfigResult.Status statusEnum =
            ProfileManager.ApplyHostConfigResult.Status.valueOf(status);
      switch (statusEnum) {
      case success:
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.remediationResults.remediationSucceed"));
         hostRemediateResult.setStatusIcon(ICON_SUCCESS);
         break;
      case failed:
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.remediationResults.remediationFailed"));
         hostRemediateResult.setStatusIcon(ICON_ERROR);
         break;
      case reboot_failed:
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.remediationResults.remediationRebootFailed"));
         hostRemediateResult.setStatusIcon(ICON_WARNING);
         break;
      case stateless_reboot_failed:
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.remediationResults.remediationRebootFailed"));
         hostRemediateResult.setStatusIcon(ICON_WARNING);
         break;
      case check_compliance_failed:
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.remediationResults.remediationFailed"));
         hostRemediateResult.setStatusIcon(ICON_ERROR);
         break;
      case state_not_satisfied:
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.remediationResults.remediationCanNotStarted"));
         hostRemediateResult.setStatusIcon(ICON_ERROR);
         break;
      case exit_maintenancemode_failed:
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.remediationResults.remediationMMExit"));
         hostRemediateResult.setStatusIcon(ICON_WARNING);
         break;
      case canceled:
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.remediationResults.remediationCanceled"));
         hostRemediateResult.setStatusIcon(ICON_WARNING);
         break;
      default:
         hostRemediateResult.setStatusText(ModulesApiUtil.getString("remediateHostWizard.remediationResults.remediationStatusUnknown"));
         hostRemediateResult.setStatusIcon(ICON_ERROR);
      }
   }

   /**
    * The map is rebuilt on every call; a null or unrecognized status is not a key, so it falls
    * back to ICON_UNKNOWN.
    */
   private static String getComplianceStatusIcon(final String complianceResult) {
      Map<String, String> complianceResultMap = new HashMap<>();
      complianceResultMap.put(ComplianceResult.Status.compliant.name(), ICON_SUCCESS);
      complianceResultMap.put(ComplianceResult.Status.nonCompliant.name(), ICON_NOT_COMPLIANT);
      complianceResultMap.put(ComplianceResult.Status.unknown.name(), ICON_UNKNOWN);
      return complianceResultMap.containsKey(complianceResult) ? complianceResultMap.get(complianceResult) : ICON_UNKNOWN;
   }
}

/*
 * Turns host-profile remediation data from the vSphere API into HostRemediateResult objects that
 * carry a status text, a status icon, a list of messages and, in one path, an availability flag.
 * Three public entry points cover three stages: get60PrecheckResult reads a
 * RemediationTaskListData with compliance data, getPrecheckResult reads an ApplyHostConfigSpec
 * with the cluster's DRS settings and the host's maintenance-mode state, and getRemediateResult
 * reads an ApplyHostConfigResult. Each builds a fresh result, picks a localized text key and an
 * icon, then appends messages collected by the private fault helpers, which expand
 * HostConfigFailed failures and fall back to a fault's cause. The class keeps no state beyond its
 * icon and key strings.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate.util;

import com.vmware.vim.binding.vim.cluster.DrsConfigInfo.DrsBehavior;
import com.vmware.vim.binding.vim.fault.HostConfigFailed;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.host.ExecuteResult;
import com.vmware.vim.binding.vim.profile.host.ExecuteResult.ExecuteError;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vim.profile.host.ProfileManager.ApplyHostConfigResult;
import com.vmware.vim.binding.vim.profile.host.ProfileManager.TaskListRequirement;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.data.RemediationTaskListData;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.HostRemediateResult;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostRemediateStatusUtil {
    /**
     * Icon identifiers stored through setStatusIcon; each status method chooses among them by
     * severity, with WARNING for conditions the user can act on and ERROR for failures or missing
     * data.
     */
    static String ICON_ERROR = "vx-icon-error"; //$NON-NLS-1$
    static String ICON_WARNING = "vx-icon-warn"; //$NON-NLS-1$
    static String ICON_SUCCESS = "vx-icon-statusCompliant"; //$NON-NLS-1$
    static String ICON_NOT_COMPLIANT = "vx-icon-statusNotCompliant"; //$NON-NLS-1$
    static String ICON_UNKNOWN = "vsphere-icon-status-unknown"; //$NON-NLS-1$

    /**
     * Keys resolved through HostProfileUtils.getLocalizedString; REMEDIATION_CANNOT_START takes
     * the task list error message and REBOOT_REQUIRED takes the host name as their single
     * argument.
     */
    final static String REMEDIATION_CANNOT_START = "precheckResultsDialog.reviewRemediateTasksList.error";
    final static String HOST_NOT_IN_MM = "precheckResultsDialog.reviewRemediateTasksList.hostNotInMMode";
    final static String REBOOT_REQUIRED = "precheckResultsDialog.reviewRemediateTasksList.rebootRequired";

    /**
     * Builds the precheck result from a task list, checking in order: missing data, a task list
     * error, maintenance mode needed but not entered, and otherwise the host's compliance status.
     * Only the last case marks the host as available for remediation.
     */
    public static HostRemediateResult get60PrecheckResult(
            RemediationTaskListData remediationTaskListData,
            H5HostComplianceData complianceResult,
            String hostName,
            boolean isHostInMaintenanceMode) {
        HostRemediateResult hostRemediateResult =
                new HostRemediateResult();

        if (remediationTaskListData != null) {
            // A task list error wins over every requirement check, and its message becomes the
            // argument of the localized text.
            if (remediationTaskListData.error != null) {
                String errorMessage = remediationTaskListData.error.getMessage();
                String localizedErrorMessage =
                        HostProfileUtils.getLocalizedString(REMEDIATION_CANNOT_START, errorMessage);
                hostRemediateResult.setStatusText(localizedErrorMessage);
                hostRemediateResult.setStatusIcon(ICON_WARNING);
                hostRemediateResult.setIsHostAvailableForRemediation(false);
            } else if (isPutInMaintenanceModeRequired(remediationTaskListData.remediationRequirements)
                    && !isHostInMaintenanceMode) {
                // Reached only when the requirements contain maintenanceModeRequired and the
                // caller says the host is not in maintenance mode; a reboot requirement alone does
                // not block the host here.
                hostRemediateResult.setStatusIcon(ICON_WARNING);
                hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                        HOST_NOT_IN_MM));
                hostRemediateResult.setIsHostAvailableForRemediation(false);
            } else {
                // complianceResult is dereferenced only in this branch, so callers must pass
                // non-null compliance data whenever the task list has no error and maintenance
                // mode is not blocking.
                String statusIcon = getComplianceStatusIcon(complianceResult.getComplianceStatus());
                String complianceStatusMessage = HostProfileComplianceDataUtil.
                        getComplianceStatusLocalized(complianceResult.getComplianceStatus());

                hostRemediateResult.setStatusText(complianceStatusMessage);
                hostRemediateResult.setStatusIcon(statusIcon);
                // A reboot requirement replaces only the text; the icon stays the compliance icon
                // and the host stays available. For example, a nonCompliant host with
                // rebootRequired gets ICON_NOT_COMPLIANT with the reboot text.
                if (isRebootRequired(remediationTaskListData.remediationRequirements)) {
                    hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                            REBOOT_REQUIRED, hostName));
                }
                hostRemediateResult.setIsHostAvailableForRemediation(true);
            }

            // Tasks are copied into a new list for every non-null task list, including the error
            // and maintenance-mode branches, so the user still sees the planned tasks when
            // remediation is blocked.
            List<String> tasks = new ArrayList<String>();
            if (remediationTaskListData.remediationTasks != null) {
                for (String task : remediationTaskListData.remediationTasks) {
                    tasks.add(task);
                }
            }
            hostRemediateResult.setMessages(tasks);
        } else {
            // No task list at all gives a generic error, and the message list is left untouched.
            hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                    "remediateHostWizard.readyToCompletePage.error")); //$NON-NLS-1$
            hostRemediateResult.setStatusIcon(ICON_ERROR);
            hostRemediateResult.setIsHostAvailableForRemediation(false);
        }


        return hostRemediateResult;
    }

    /**
     * Builds the precheck result from an apply spec. A fault gives an error result with messages
     * gathered from the fault; otherwise the task descriptions become the messages and the status
     * comes from the reboot and maintenance-mode requirements weighed against DRS automation.
     */
    public static HostRemediateResult getPrecheckResult(
            ProfileManager.ApplyHostConfigSpec precheckRemediationResult,
            Boolean clusterDrsEnabled,
            DrsBehavior defaultDrsBehavior,
            boolean inMaintenanceMode) {
        HostRemediateResult hostPrecheckResult =
                new HostRemediateResult();

        if (precheckRemediationResult != null) {
            // The fault is read from the spec's fault data through MixedUtil instead of from the
            // spec's error array, which is handled separately below.
            MethodFault error = MixedUtil.getMethodFault(precheckRemediationResult.getFaultData());
            if (error != null) {
                hostPrecheckResult.setStatusText(HostProfileUtils.getLocalizedString(
                        "remediateHostWizard.readyToCompletePage.error")); //$NON-NLS-1$
                hostPrecheckResult.setStatusIcon(ICON_ERROR);
                // HostConfigFailed is tested first so that its nested failures are expanded; any
                // other fault contributes only its own and its cause's messages.
                if (error instanceof HostConfigFailed) {
                    HostConfigFailed hostConfigError = (HostConfigFailed) error;
                    addHostConfigFaultMessages(hostPrecheckResult.getMessages(), hostConfigError);
                } else {
                    addFaultMessages(hostPrecheckResult.getMessages(), error);
                }
                // This fallback is checked before the needInput and execute error messages are
                // appended, so error.getMessage() is added only when the fault itself yielded
                // nothing.
                if (hostPrecheckResult.getMessages().isEmpty()) {
                    hostPrecheckResult.getMessages().add(error.getMessage());
                }
                // The status string is compared with the enum constant's name, so a null status
                // simply skips this step.
                if (ExecuteResult.Status.needInput.name().equals(precheckRemediationResult.status)) {
                    hostPrecheckResult.getMessages().add(HostProfileUtils.getLocalizedString(
                            "deferredSettings.executeErrorsNeedInput"));
                }
                // Null execute errors and errors without a message are skipped; the rest are
                // localized and appended after the fault messages.
                if (precheckRemediationResult.error != null) {
                    for (ExecuteError executeError : precheckRemediationResult.error) {
                        if (executeError != null && executeError.message != null) {
                            hostPrecheckResult.getMessages().add(
                                    HostProfileUtils.getLocalizedMessage(executeError.message));
                        }
                    }
                }
            } else {
                // With no fault, each task description is localized into one message, in the order
                // given.
                if (precheckRemediationResult.taskDescription != null) {
                    for (LocalizableMessage taskDescription : precheckRemediationResult.taskDescription) {
                        hostPrecheckResult.getMessages().add(
                                HostProfileUtils.getLocalizedMessage(taskDescription));
                    }
                }
                // A null DRS flag counts as not enabled, and only the fullyAutomated default
                // behavior counts as automated.
                boolean isInFullyAutomatedDrsCluster =
                        isHostInFullyAutomatedDrsCluster(clusterDrsEnabled, defaultDrsBehavior);
                setHostPrecheckState(hostPrecheckResult,
                        precheckRemediationResult.taskListRequirement,
                        isInFullyAutomatedDrsCluster,
                        inMaintenanceMode);
            }
        } else {
            // A null spec yields an error result with no messages, and the availability flag is
            // not set on this path.
            hostPrecheckResult.setStatusText(HostProfileUtils.getLocalizedString(
                    "remediateHostWizard.readyToCompletePage.errorNoData")); //$NON-NLS-1$
            hostPrecheckResult.setStatusIcon(ICON_ERROR);
        }

        return hostPrecheckResult;
    }

    /**
     * Maps the final remediation status to text and icon, then appends one group of messages per
     * reported error. A null result or null status gives the remediationNotAvailable error text
     * instead.
     */
    public static HostRemediateResult getRemediateResult(ApplyHostConfigResult remediationResult) {
        HostRemediateResult hostRemediateResult = new HostRemediateResult();

        if (remediationResult != null && remediationResult.status != null) {
            setRemediateStatus(hostRemediateResult, remediationResult.status);
            if (remediationResult.errors != null) {
                for (Exception error : remediationResult.errors) {
                    // HostConfigFailed is checked before the general MethodFault branch so its
                    // nested failures are expanded rather than only its top-level messages.
                    if (error instanceof HostConfigFailed) {
                        HostConfigFailed hostConfigError = (HostConfigFailed) error;
                        addHostConfigFaultMessages(hostRemediateResult.getMessages(), hostConfigError);
                    } else if (error instanceof MethodFault) {
                        MethodFault methodFault = (MethodFault) error;
                        addFaultMessages(hostRemediateResult.getMessages(), methodFault);
                    } else if (error instanceof InvalidArgument && (StringUtil.isNullOrEmpty(error.getLocalizedMessage()))) {
                        InvalidArgument invalidArgument = (InvalidArgument) error;
                        addInvalidArgumentErrorMessage(hostRemediateResult.getMessages(), invalidArgument);
                    } else {
                        // Any other exception contributes only its localized message, and only
                        // when that message is non-empty.
                        addErrorMessages(hostRemediateResult.getMessages(), error);
                    }
                }
            }
        } else {
            hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                    "remediateHostWizard.remediationResults.remediationNotAvailable")); //$NON-NLS-1$
            hostRemediateResult.setStatusIcon(ICON_ERROR);
        }

        return hostRemediateResult;
    }

    /**
     * Adds the fault's own localized message when non-empty, then the messages of each failure
     * that is a MethodFault; failures of other exception types add nothing.
     */
    private static void addHostConfigFaultMessages(List<String> messages,
            HostConfigFailed hostConfigError) {
        if (!StringUtil.isNullOrEmpty(hostConfigError.getLocalizedMessage())) {
            messages.add(hostConfigError.getLocalizedMessage());
        }
        Exception[] failures = hostConfigError.getFailure();
        if (failures != null && failures.length > 0) {
            for (Exception failureError : failures) {
                if (failureError instanceof MethodFault) {
                    MethodFault methodFault = (MethodFault) failureError;
                    addFaultMessages(messages, methodFault);
                }
            }
        }
    }

    /**
     * An exception with a null or empty localized message adds nothing.
     */
    private static void addErrorMessages(List<String> messages, Exception error) {
        if (!StringUtil.isNullOrEmpty(error.getLocalizedMessage())) {
            messages.add(error.getLocalizedMessage());
        }
    }

    /**
     * The invalid property name is the single argument of the invalidArgument key, so the message
     * is produced even when the fault has no text of its own.
     */
    private static void addInvalidArgumentErrorMessage(List<String> messages, InvalidArgument error) {
        String invalidProperty = error.getInvalidProperty();
        String localizedMessage = HostProfileUtils.getLocalizedString(
                "remediateHostWizard.remediationResults.invalidArgument", invalidProperty);
        messages.add(localizedMessage);
    }

    /**
     * Adds at most one text line, preferring the localized message over the raw one, then every
     * localizable fault message, taken from the fault or, when it has none, from its cause.
     */
    private static void addFaultMessages(List<String> messages, MethodFault methodFault) {
        if (!StringUtil.isNullOrEmpty(methodFault.getLocalizedMessage())) {
            messages.add(methodFault.getLocalizedMessage());
        } else if (!StringUtil.isNullOrEmpty(methodFault.getMessage())) {
            messages.add(methodFault.getMessage());
        }

        // The fallback goes one level deep only: it applies when the fault has no fault messages
        // and its cause is itself a MethodFault, and the cause's own cause is never read.
        LocalizableMessage[] localizableMessages = methodFault.getFaultMessage();
        if ((localizableMessages == null || localizableMessages.length == 0)
            && methodFault.getFaultCause() instanceof MethodFault) {
            // fall back to the fault messages of the fault cause
            MethodFault faultCause = (MethodFault) methodFault.getFaultCause();
            localizableMessages = faultCause.getFaultMessage();
        }

        if (localizableMessages != null) {
            for (LocalizableMessage localizableMessage : localizableMessages) {
                // Each entry's message text is added as stored, without passing through
                // HostProfileUtils localization.
                messages.add(localizableMessage.getMessage());
            }
        }
    }

    /**
     * Chooses one of five texts. With host not in maintenance mode: rebootRequired outside an
     * automated DRS cluster gives hostRequriesRebootAndMM with ERROR; rebootRequired inside one
     * gives the DRS reboot text with WARNING; maintenanceModeRequired alone gives hostRequriesMM
     * with ERROR outside DRS and hostInDrsClusterMM with WARNING inside. With host already in
     * maintenance mode, rebootRequired gives hostHasRebootRequirment with WARNING, and no
     * requirement gives hostWithoutRequirmets with SUCCESS.
     */
    private static void setHostPrecheckState(
            HostRemediateResult hostRemediateResult,
            String[] remediateRequirements,
            boolean isInFullyAutomatedDrsCluster,
            boolean hostIsInMaintenanceMode) {
        if (hasHostToBePutInMaintenanceMode(remediateRequirements,
                isInFullyAutomatedDrsCluster, hostIsInMaintenanceMode)) {
            if (isRebootRequired(remediateRequirements)) {
                hostRemediateResult
                        .setStatusText(HostProfileUtils.getLocalizedString(
                                "remediateHostWizard.readyToCompletePage.hostRequriesRebootAndMM")); //$NON-NLS-1$
                hostRemediateResult.setStatusIcon(ICON_ERROR);
            } else {
                hostRemediateResult
                        .setStatusText(HostProfileUtils.getLocalizedString(
                                "remediateHostWizard.readyToCompletePage.hostRequriesMM")); //$NON-NLS-1$
                hostRemediateResult.setStatusIcon(ICON_ERROR);
            }
        } else if (isRebootRequired(remediateRequirements)) {
            // Here a reboot is required but maintenance mode does not have to be entered by hand,
            // either because the host is already in it or because DRS is fully automated.
            if (isInFullyAutomatedDrsCluster && !hostIsInMaintenanceMode) {
                hostRemediateResult
                        .setStatusText(HostProfileUtils.getLocalizedString(
                                "remediateHostWizard.readyToCompletePage.hostInDrsClusterRequriesRebootAndMM")); //$NON-NLS-1$
                hostRemediateResult.setStatusIcon(ICON_WARNING);
            } else {
                hostRemediateResult
                        .setStatusText(HostProfileUtils.getLocalizedString(
                                "remediateHostWizard.readyToCompletePage.hostHasRebootRequirment")); //$NON-NLS-1$
                hostRemediateResult.setStatusIcon(ICON_WARNING);
            }
        } else if (isInFullyAutomatedDrsCluster
                && !hostIsInMaintenanceMode
                && isPutInMaintenanceModeRequired(remediateRequirements)) {
            // Only a fully automated DRS cluster reaches this branch, since a host outside one
            // that needs maintenance mode and is not in it was already caught by the first check.
            hostRemediateResult
                    .setStatusText(HostProfileUtils.getLocalizedString(
                            "remediateHostWizard.readyToCompletePage.hostInDrsClusterMM")); //$NON-NLS-1$
            hostRemediateResult.setStatusIcon(ICON_WARNING);
        } else {
            // No blocking requirement remains, for example an empty or null requirement list, or
            // maintenanceModeRequired with the host already in maintenance mode.
            hostRemediateResult
                    .setStatusText(HostProfileUtils.getLocalizedString(
                            "remediateHostWizard.readyToCompletePage.hostWithoutRequirmets")); //$NON-NLS-1$
            hostRemediateResult.setStatusIcon(ICON_SUCCESS);
        }
    }

    private static boolean isHostInFullyAutomatedDrsCluster(Boolean clusterDrsEnabled,
            DrsBehavior defaultDrsBehavior) {
        // Checking for null first avoids the unboxing that would throw on a null Boolean.
        return clusterDrsEnabled != null
                && clusterDrsEnabled
                && DrsBehavior.fullyAutomated.equals(defaultDrsBehavior);
    }

    /**
     * Returns true only when both flags are false and the requirements contain
     * maintenanceModeRequired or rebootRequired; because both flags are negated together, swapping
     * the two booleans does not change the result.
     */
    private static boolean hasHostToBePutInMaintenanceMode(
            String[] remediateRequirements, boolean hostInMaintenance, boolean hostInDrsCluster) {
        if (!hostInMaintenance && !hostInDrsCluster) {
            if (remediateRequirements == null) {
                return false;
            }
            for (String remediateRequirement : remediateRequirements) {
                if (TaskListRequirement.maintenanceModeRequired.name().equals(
                        remediateRequirement) ||
                        TaskListRequirement.rebootRequired.name().equals(remediateRequirement)
                        ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares each requirement with the enum constant's name, so null entries never match and a
     * null array means no reboot is needed.
     */
    private static boolean isRebootRequired(String[] remediateRequirements) {
        if (remediateRequirements == null) {
            return false;
        }
        for (String remediateRequirement : remediateRequirements) {
            if (TaskListRequirement.rebootRequired.name().equals(remediateRequirement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isRebootRequired but for maintenanceModeRequired; a null array means no
     * maintenance mode is needed.
     */
    private static boolean isPutInMaintenanceModeRequired(String[] remediateRequirements) {
        if (remediateRequirements == null) {
            return false;
        }
        for (String remediateRequirement : remediateRequirements) {
            if (TaskListRequirement.maintenanceModeRequired.name().equals(remediateRequirement)) {
                return true;
            }
        }
        return false;
    }

    private static void setRemediateStatus(HostRemediateResult hostRemediateResult, String status) {
        // Enum valueOf throws IllegalArgumentException for a string that matches no constant name,
        // so the default branch covers only listed constants that no case names.
        ApplyHostConfigResult.Status statusEnum =
                ApplyHostConfigResult.Status.valueOf(status);

        switch (statusEnum) {
            case success:
                hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                        "remediateHostWizard.remediationResults.remediationSucceed"));
                hostRemediateResult.setStatusIcon(ICON_SUCCESS);
                break;
            case failed:
                hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                        "remediateHostWizard.remediationResults.remediationFailed"));
                hostRemediateResult.setStatusIcon(ICON_ERROR);
                break;
            // Both reboot failures share one text and a WARNING icon, since the configuration step
            // itself reported no failure.
            case reboot_failed:
                hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                        "remediateHostWizard.remediationResults.remediationRebootFailed"));
                hostRemediateResult.setStatusIcon(ICON_WARNING);
                break;
            case stateless_reboot_failed:
                hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                        "remediateHostWizard.remediationResults.remediationRebootFailed"));
                hostRemediateResult.setStatusIcon(ICON_WARNING);
                break;
            // check_compliance_failed reuses the plain failure text and ERROR icon, so the user
            // cannot tell it apart from failed by the status alone.
            case check_compliance_failed:
                hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                        "remediateHostWizard.remediationResults.remediationFailed"));
                hostRemediateResult.setStatusIcon(ICON_ERROR);
                break;
            case state_not_satisfied:
                hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                    "remediateHostWizard.remediationResults.remediationCanNotStarted"));
                hostRemediateResult.setStatusIcon(ICON_ERROR);
                break;
            case exit_maintenancemode_failed:
                hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                    "remediateHostWizard.remediationResults.remediationMMExit"));
                hostRemediateResult.setStatusIcon(ICON_WARNING);
                break;
            case canceled:
                hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                    "remediateHostWizard.remediationResults.remediationCanceled"));
                hostRemediateResult.setStatusIcon(ICON_WARNING);
                break;
            // Covers any constant not named above and shows an unknown-status text with the ERROR
            // icon.
            default:
                hostRemediateResult.setStatusText(HostProfileUtils.getLocalizedString(
                        "remediateHostWizard.remediationResults.remediationStatusUnknown"));
                hostRemediateResult.setStatusIcon(ICON_ERROR);
        }
    }

    private static String getComplianceStatusIcon(String complianceResult) {
        // The lookup map is rebuilt on every call and holds the three ComplianceResult status
        // names.
        Map<String, String> complianceResultMap = new HashMap<String, String>();
        complianceResultMap.put(ComplianceResult.Status.compliant.name(), ICON_SUCCESS);
        complianceResultMap.put(ComplianceResult.Status.nonCompliant.name(), ICON_NOT_COMPLIANT);
        complianceResultMap.put(ComplianceResult.Status.unknown.name(), ICON_UNKNOWN);
        // A null or unrecognized status falls back to ICON_UNKNOWN; for example "nonCompliant"
        // maps to ICON_NOT_COMPLIANT, while "NonCompliant" does not match and gets ICON_UNKNOWN.
        return (complianceResultMap.containsKey(complianceResult))
                ? complianceResultMap.get(complianceResult)
                : ICON_UNKNOWN;
    }

}

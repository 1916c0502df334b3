package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.h5.ClusterHostProfileHostBaseData;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.HostProfileComplianceCount;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.RemediateHostDataModel;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for base cluster data
 */
public class HostProfileComplianceDataUtil {

   /**
    * Host states are compared as strings with equals, so this enum constant name must match the
    * state string the host reports.
    */
   private static final String REMEDIATION_STATE_READY =
         HostSystem.RemediationState.State.remediationReady.name();

   /**
    * Returns true if HP compliance or remediation related go opertation is
    * currently running, returns false otherwise
    *
    * @param remediationState
    * @param complianceCheckState
    * @return
    */
   public static boolean getIsHpRelatedOperationRunning(
         final HostSystem.RemediationState remediationState,
         final HostSystem.ComplianceCheckState complianceCheckState) {

      // Any one of the three running states counts, and a null state counts as not running.
      boolean isComplianceCheckRunning =
            complianceCheckState != null
            && ComplianceResult.Status.running.name().equals(
                  complianceCheckState.getState());
      boolean isPrecheckRunning =
            remediationState != null
            && HostSystem.RemediationState.State.precheckRemediationRunning
                  .name().equals(remediationState.getState());
      boolean isRemediationRunning =
            remediationState != null
            && HostSystem.RemediationState.State.remediationRunning.name()
                  .equals(remediationState.getState());
      return isComplianceCheckRunning || isPrecheckRunning
            || isRemediationRunning;

   }

   /**
    * Picks the most recent of the remediation and compliance check states as
    * the host's compliance status.
    */
   public static H5HostComplianceData getHostProfileComplianceData(
         final HostSystem.RemediationState remediationState,
         final HostSystem.ComplianceCheckState complianceCheckState) {

      // Both stay null when nothing applies, for example when only a remediation state exists and
      // it is remediationReady.
      String complianceStatusToSet = null;
      Calendar checkTimeToSet = null;

      if (remediationState != null) {

         String currentRemediationState = getRemediationState(remediationState);
         Calendar currentRemediationCheckTime =
               getRemediationStateOperationTime(remediationState);
         // The remediation operation time must be non-null here, as must the check time below, or
         // getTimeInMillis throws.
         long currentRemediationCheckTimeInMillis =
               getRemediationOperationTimeInMillis(remediationState);

         if (complianceCheckState != null) {
            String currentComplianceCheckState =
                  getComplianceCheckState(complianceCheckState);
            Calendar currentComplianceCheckStateTime =
                  getComplianceCheckStateCheckTime(complianceCheckState);
            long currentComplianceCheckStateTimeInMillis =
                  getComplianceCheckStateCheckTimeInMillis(complianceCheckState);
            boolean isRemediationReady =
                  REMEDIATION_STATE_READY.equals(currentRemediationState);
            boolean isRemedationCheckTimeLessThanComplianceCheckTime =
                  currentRemediationCheckTimeInMillis < currentComplianceCheckStateTimeInMillis;

            // The compliance check wins when remediation is ready or strictly older. With
            // remediation at 1000 ms and the check at 2000 ms, the check is shown. With equal
            // times, the remediation state is shown.
            if (isRemediationReady || isRemedationCheckTimeLessThanComplianceCheckTime) {
               complianceStatusToSet = currentComplianceCheckState;
               checkTimeToSet = currentComplianceCheckStateTime;
            } else {
               complianceStatusToSet = currentRemediationState;
               checkTimeToSet = currentRemediationCheckTime;
            }

         } else if (!REMEDIATION_STATE_READY.equals(currentRemediationState)) {
            // no hp compliance task exists and current remediation state is not
            // ready
            complianceStatusToSet = currentRemediationState;
            checkTimeToSet = currentRemediationCheckTime;
         }

      } else if (complianceCheckState != null) {

         complianceStatusToSet = getComplianceCheckState(complianceCheckState);
         checkTimeToSet = getComplianceCheckStateCheckTime(complianceCheckState);
      }

      // The raw status always comes from the compliance check, even when the displayed status is a
      // remediation state. The compliance count reads this value.
      final String rawComplianceData =
            (complianceCheckState != null) ? complianceCheckState.getState()
                  : null;
      final H5HostComplianceData hostComplianceData =
            new H5HostComplianceData(complianceStatusToSet, checkTimeToSet,
                  rawComplianceData);

      return hostComplianceData;
   }

   /**
    * Returns true if host is connected (status = 'connected'), returns false
    * otherwise
    *
    * @param connectionState
    * @return
    */
   public static boolean isHostConnected(HostSystem.ConnectionState connectionState) {
      // A null connection state counts as not connected.
      return HostSystem.ConnectionState.connected == connectionState;
   }

   /**
    * Returns true if host customizations are required, returns false otherwise
    *
    * @param answerFileValidationStatus
    * @return
    */
   public static boolean getAreHostCustomizationsRequired(String answerFileValidationStatus) {
      // Only the invalid answer file status requires customization, and null gives false.
      return ProfileManager.AnswerFileStatus.invalid.name().equals(
            answerFileValidationStatus);
   }

   /**
    * Return true if a host info row can be rendered for a given host.
    *
    * @param isStatusRunning
    * @param customizationRequired
    * @param isHostConnected
    * @param hp
    * @return
    */
   public static boolean getIsHostStateValid(
         boolean isStatusRunning,
         boolean customizationRequired,
         boolean isHostConnected,
         ManagedObjectReference hp) {

      // A row is renderable only for a connected host with a profile attached, needing no
      // customization and with no operation running.
      return isHostConnected && !customizationRequired && !isStatusRunning
            && hp != null;
   }

   /**
    * Returns host profile compliance count
    *
    * @return
    *
    * @see com.vmware.vsphere.client.hostprofile.data.h5.remediate.HostProfileComplianceCount
    *
    * @param clusterHostProfileHostBaseData
    *           a reference to array of
    *           {@link ClusterHostProfileHostBaseData} objects
    */
   public static HostProfileComplianceCount getHostProfileComplianceCount(
         final ClusterHostProfileHostBaseData[] clusterHostProfileHostBaseData) {

      int numberOfCompliantHosts = 0;
      int numberOfNonCompliantHosts = 0;
      int numberOfUnknownHosts = 0;

      // A null array gives all-zero counts. Each element must carry non-null compliance data.
      if (clusterHostProfileHostBaseData != null) {
         for (ClusterHostProfileHostBaseData data : clusterHostProfileHostBaseData) {
            H5HostComplianceData h5HostComplianceData = data.getH5HostComplianceData();
            String complianceStatus = h5HostComplianceData.getRawComplianceStatus();

            if (ComplianceResult.Status.compliant.name().equals(
                  complianceStatus)) {
               ++numberOfCompliantHosts;
            } else if (ComplianceResult.Status.nonCompliant.name().equals(
                  complianceStatus)) {
               ++numberOfNonCompliantHosts;
            } else {
               // Any other raw status, including null or running, is counted as unknown.
               ++numberOfUnknownHosts;
            }
         }
      }

      return new HostProfileComplianceCount(numberOfCompliantHosts,
            numberOfNonCompliantHosts, numberOfUnknownHosts);
   }

   /**
    * Returns true if at least one of the hosts in given entity requires
    * customization, returns false otherwise
    *
    * @param remeidateData
    * @return
    */
   public static boolean doesEntityHaveHostsWithCustomizationsRequired(final RemediateHostDataModel[] remeidateData) {

      boolean doesEntityHaveHostsWithCustomizationsRequired = false;

      // The array must be non-null, and an empty array gives false. The loop stops at the first
      // host that needs customization.
      for (RemediateHostDataModel remediateDataItem : remeidateData) {
         if (remediateDataItem.getCustomizationRequired()) {
            doesEntityHaveHostsWithCustomizationsRequired = true;
            break;
         }
      }

      return doesEntityHaveHostsWithCustomizationsRequired;
   }

   /**
    * Utility method that returns string which holds the localized compliance
    * status
    *
    * @param complianceStatus
    * @return
    */
   public static String getComplianceStatusLocalized(final String complianceStatus) {

      final Map<String, String> statuses =
            new HashMap<String, String>();
      // Keys are raw status names. nonCompliant maps to a catalog key spelled notCompliant.
      statuses.put("nonCompliant", "hostComplianceStatus.notCompliant");
      statuses.put("unknown", "hostComplianceStatus.unknown");
      statuses.put("compliant", "hostComplianceStatus.compliant");
      statuses.put("running", "hostComplianceStatus.running");
      statuses.put("precheckRemediationRunning",
            "hostComplianceStatus.precheckRemediationRunning");
      statuses.put("precheckRemediationComplete",
            "hostComplianceStatus.precheckRemediationComplete");
      statuses.put("precheckRemediationFailed",
            "hostComplianceStatus.precheckRemediationFailed");
      statuses.put("remediationRunning",
            "hostComplianceStatus.remediationRunning");
      statuses.put("remediationFailed",
            "hostComplianceStatus.remediationFailed");
      statuses.put("remediationReady",
            "hostComplianceStatus.remediationReady");

      // A null or unrecognized status falls back to the unknown message.
      return statuses.containsKey(complianceStatus) ? ModulesApiUtil
            .getString(statuses.get(complianceStatus)) : ModulesApiUtil
            .getString("hostComplianceStatus.unknown");
   }

   /**
    * Returns remediation state
    *
    * @param remediationState
    * @return
    */
   private static String getRemediationState(final HostSystem.RemediationState remediationState) {
      return remediationState.getState();
   }

   /**
    * Returns remediation state operation time
    *
    * @param remediationState
    * @return
    */
   private static Calendar getRemediationStateOperationTime(final HostSystem.RemediationState remediationState) {
      return remediationState.getOperationTime();
   }

   /**
    * Returns remediation state operation time is millis
    *
    * @param remediationState
    * @return
    */
   private static long getRemediationOperationTimeInMillis(final HostSystem.RemediationState remediationState) {
      return remediationState.getOperationTime().getTimeInMillis();
   }

   /**
    * Returns compliance check state
    *
    * @param complianceCheckState
    * @return
    */
   private static String getComplianceCheckState(final HostSystem.ComplianceCheckState complianceCheckState) {
      return complianceCheckState.getState();
   }

   /**
    * Returns compliance check state check time
    *
    * @param complianceCheckState
    * @return
    */
   private static Calendar getComplianceCheckStateCheckTime(final HostSystem.ComplianceCheckState complianceCheckState) {
      return complianceCheckState.getCheckTime();
   }

   /**
    * Returns compliance check state check time in millis(long)
    *
    * @param complianceCheckState
    * @return
    */
   private static long getComplianceCheckStateCheckTimeInMillis(final HostSystem.ComplianceCheckState complianceCheckState) {
      return complianceCheckState.getCheckTime().getTimeInMillis();
   }
}

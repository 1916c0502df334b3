/*
 * Static helpers for host profile views. They combine a host's remediation state and
 * compliance-check state into one displayed status and time, decide whether a host can take a
 * profile operation, count cluster hosts by compliance result, and turn status names into
 * localized strings. getHostProfileComplianceData picks between the two states by readiness and
 * timestamp, but it also keeps the raw compliance-check state. getHostProfileComplianceCount
 * tallies that raw value, not the chosen one. The class keeps no mutable state.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.cluster.impl.Util;
import com.vmware.vsphere.client.hostprofile.data.h5.ClusterHostProfileHostBaseData;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.HostProfileComplianceCount;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.RemediateHostDataModel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class HostProfileComplianceDataUtil {

   /**
    * Name of the remediationReady constant, compared as a string because the state objects expose
    * their state as a plain String.
    */
   private static final String REMEDIATION_STATE_READY = HostSystem.RemediationState.State.remediationReady
         .name();

   /**
    * Returns true while a compliance check, a remediation precheck or a remediation is in
    * progress. A null state counts as not running, so two nulls yield false.
    */
   public static boolean getIsHpRelatedOperationRunning(HostSystem.RemediationState remediateState,
         HostSystem.ComplianceCheckState complianceCheckState) {
      boolean isComplianceCheckRunning = complianceCheckState != null
            && ComplianceResult.Status.running.name().equals(complianceCheckState.getState());

      boolean isPrecheckRunning = remediateState != null
            && HostSystem.RemediationState.State.precheckRemediationRunning.name().equals(
                  remediateState.getState());

      boolean isRemediationRunning = remediateState != null
            && HostSystem.RemediationState.State.remediationRunning.name().equals(
                  remediateState.getState());

      return isComplianceCheckRunning
            || isPrecheckRunning
            || isRemediationRunning;
   }

   /**
    * With both states present, the compliance-check state wins when remediation is ready or the
    * remediation time is strictly earlier than the check time. For example, a remediation at 1000
    * ms and a check at 2000 ms show the check state. Equal times show the remediation state.
    */
   public static H5HostComplianceData getHostProfileComplianceData(
         HostSystem.RemediationState remediationState,
         HostSystem.ComplianceCheckState complianceCheckState) {
      String complianceStatusToSet = null;
      Calendar checkTimeToSet = null;
      if (remediationState != null) {
         String currentRemediationState = getRemediationState(remediationState);
         Calendar currentRemediationCheckTime = getRemediationStateOperationTime(remediationState);
         // Whenever remediationState is non-null, its operation time must be non-null too, since
         // it is converted to milliseconds here before any branch.
         long currentRemediationCheckTimeInMillis = getRemediationOperationTimeInMillis(remediationState);

         if (complianceCheckState != null) {
            String currentComplianceCheckState = getComplianceCheckState(complianceCheckState);
            Calendar currentComplianceCheckStateTime = getComplianceCheckStateCheckTime(complianceCheckState);
            // The check time must also be non-null whenever both states are given, for the same
            // reason.
            long currentComplianceCheckStateTimeInMillis = getComplianceCheckStateCheckTimeInMillis(complianceCheckState);
            boolean isRemediationReady = REMEDIATION_STATE_READY.equals(currentRemediationState);
            boolean isRemedationCheckTimeLessThanComplianceCheckTime = currentRemediationCheckTimeInMillis < currentComplianceCheckStateTimeInMillis;

            // A ready remediation has nothing newer to report, so the compliance check result is
            // shown even when it is older.
            if (isRemediationReady || isRemedationCheckTimeLessThanComplianceCheckTime) {
               complianceStatusToSet = currentComplianceCheckState;
               checkTimeToSet = currentComplianceCheckStateTime;
            } else {
               complianceStatusToSet = currentRemediationState;
               checkTimeToSet = currentRemediationCheckTime;
            }

         } else if (!REMEDIATION_STATE_READY.equals(currentRemediationState)){
            complianceStatusToSet = currentRemediationState;
            checkTimeToSet = currentRemediationCheckTime;
         }

      } else if (complianceCheckState != null) {
         complianceStatusToSet = getComplianceCheckState(complianceCheckState);
         checkTimeToSet = getComplianceCheckStateCheckTime(complianceCheckState);
      }

      // Stored apart from the chosen status so that counting reflects only compliance check
      // outcomes and ignores remediation states.
      String rawComplianceData = complianceCheckState != null ? complianceCheckState.getState()
            : null;

      H5HostComplianceData hostComplianceData = new H5HostComplianceData(complianceStatusToSet,
            checkTimeToSet, rawComplianceData);
      return hostComplianceData;
   }

   public static boolean isHostConnected(HostSystem.ConnectionState connState) {
      return HostSystem.ConnectionState.connected == connState;
   }

   /**
    * Only the exact name invalid means customizations are required; null or any other status
    * yields false.
    */
   public static boolean getAreHostCustomizationsRequired(String answerFileStatus) {
      return ProfileManager.AnswerFileStatus.invalid.name().equals(answerFileStatus);
   }

   /**
    * All four conditions must hold: connected, no customizations required, no operation running,
    * and a non-null hp reference.
    */
   public static boolean getIsHostStateValid(boolean isStatusRunning,
         boolean customizationRequired, boolean isHostConnected, ManagedObjectReference hp) {
      return isHostConnected && !customizationRequired && !isStatusRunning && hp != null;
   }

   /**
    * Sorts each host by its raw compliance-check status into compliant, nonCompliant or unknown.
    * Unknown also covers null, running and any other value. For example, statuses compliant,
    * running and null give counts 1, 0 and 2. A null array gives three zeros, but each element and
    * its compliance data must be non-null.
    */
   public static HostProfileComplianceCount getHostProfileComplianceCount(
         ClusterHostProfileHostBaseData[] clusterHostProfileHostBaseData) {
      int numberOfCompliantHosts = 0;
      int numberOfNonCompliantHosts = 0;
      int numberOfUnknownHosts = 0;

      if (clusterHostProfileHostBaseData != null) {
         for (ClusterHostProfileHostBaseData data : clusterHostProfileHostBaseData) {
            H5HostComplianceData h5HostComplianceData = data.getH5HostComplianceData();
            String complianceStatus = h5HostComplianceData.getRawComplianceStatus();
            if (ComplianceResult.Status.compliant.name().equals(complianceStatus)) {
               numberOfCompliantHosts++;
            } else if (ComplianceResult.Status.nonCompliant.name().equals(complianceStatus)) {
               numberOfNonCompliantHosts++;
            } else {
               numberOfUnknownHosts++;
            }
         }
      }

      return new HostProfileComplianceCount(numberOfCompliantHosts, numberOfNonCompliantHosts,
            numberOfUnknownHosts);
   }

   /**
    * Stops at the first host that needs customizations. An empty array returns false, while a null
    * array or a null element would throw.
    */
   public static boolean doesEntityHaveHostsWithCustomizationsRequired(
         RemediateHostDataModel[] remeidateData) {
      boolean doesEntityHaveHostsWithCustomizationsRequired = false;
      for (RemediateHostDataModel remediateDataItem : remeidateData) {
         if (remediateDataItem.getCustomizationRequired()) {
            doesEntityHaveHostsWithCustomizationsRequired = true;
            break;
         }
      }
      return doesEntityHaveHostsWithCustomizationsRequired;
   }

   /**
    * Maps a status name to a resource key and localizes it. nonCompliant maps to a key ending in
    * notCompliant. Null or unrecognized names, including raw values outside this table, fall back
    * to the unknown key. The map is rebuilt on every call.
    */
   public static String getComplianceStatusLocalized(String complianceStatus) {
      Map<String, String> statuses = new HashMap<String, String>();
      statuses.put("nonCompliant",
            "hostComplianceStatus.notCompliant");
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

      return statuses.containsKey(complianceStatus) ? Util.getLocalizedString(statuses.get(complianceStatus))
                                                    : Util.getLocalizedString("hostComplianceStatus.unknown");
   }

   /**
    * These private accessors only read fields. The InMillis variants call getTimeInMillis
    * directly, so they need a non-null Calendar.
    */
   private static String getRemediationState(HostSystem.RemediationState remediationState) {
      return remediationState.getState();
   }

   private static Calendar getRemediationStateOperationTime(
         HostSystem.RemediationState remediationState) {
      return remediationState.getOperationTime();
   }

   private static long getRemediationOperationTimeInMillis(
         HostSystem.RemediationState remediationState) {
      return remediationState.getOperationTime().getTimeInMillis();
   }

   private static String getComplianceCheckState(HostSystem.ComplianceCheckState complianceCheckState) {
      return complianceCheckState.getState();
   }

   private static Calendar getComplianceCheckStateCheckTime(
         HostSystem.ComplianceCheckState complianceCheckState) {
      return complianceCheckState.getCheckTime();
   }

   private static long getComplianceCheckStateCheckTimeInMillis(
         HostSystem.ComplianceCheckState complianceCheckState) {
      return complianceCheckState.getCheckTime().getTimeInMillis();
   }
}

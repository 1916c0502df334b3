/*
 * Gathers per-host health check data for a distributed switch into HealthCheckRuntimeInfo objects
 * and prepares it for display. getHealthInfoByHost seeds one entry per host member, keyed by host
 * reference. The update methods then fill in host name and runtime, the switch's health check
 * results, and the uplink ports that back each host. removeStaleHealthCheckResults drops uplink
 * results whose port is not among a host's uplinks, so uplinks should be filled before it runs.
 * updateHealthCheckResultsSummary sets a status color on each VLAN, MTU and teaming result, and
 * all methods work by changing the objects passed in.
 */
package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.network.HealthCheckRuntimeInfo;
import com.vmware.vsphere.client.network.UplinkPortSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DvsHealthCheckUtil {
   public static Map<ManagedObjectReference, HealthCheckRuntimeInfo>
         getHealthInfoByHost(HostMember[] hostMembers) {
      // Null or empty input gives null rather than an empty map, so callers must check before
      // passing the result on.
      if (hostMembers == null || hostMembers.length == 0) {
         return null;
      }

      Map<ManagedObjectReference, HealthCheckRuntimeInfo> runtimeInfoByHost =
            new HashMap<ManagedObjectReference, HealthCheckRuntimeInfo>();
      for (HostMember member : hostMembers) {
         // Members without a host reference are skipped; if two members name the same host, the
         // later one replaces the earlier entry.
         if (member == null || member.config == null ||
               member.config.host == null) {
            continue;
         }

         HealthCheckRuntimeInfo info = new HealthCheckRuntimeInfo();
         info.runtime = new HostMember.RuntimeInfo();
         info.runtime.status = member.status;
         info.runtime.statusDetail = member.statusDetail;
         info.runtime.host = member.config.host;
         runtimeInfoByHost.put(member.config.host, info);
      }
      return runtimeInfoByHost;
   }

   public static void updateHostRuntimeInfo(
         DataService dataService,
         Map<ManagedObjectReference, HealthCheckRuntimeInfo> healthInfoByHost)
         throws Exception {
      // The map must be non-null; a single query fetches name and runtime for every host key at
      // once.
      Set<ManagedObjectReference> hostSet = healthInfoByHost.keySet();
      PropertyValue[] hostProperties = QueryUtil.getProperties(dataService,
            hostSet.toArray(), new String[] { "name", "runtime" });

      for (PropertyValue pv : hostProperties) {
         HealthCheckRuntimeInfo info = healthInfoByHost.get(pv.resourceObject);
         // Each property value arrives separately, so a host's name and runtime are set in
         // different loop passes; values for hosts not in the map are ignored.
         if (info != null) {
            if ("name".equals(pv.propertyName)) {
               info.hostName = (String) pv.value;
            } else if ("runtime".equals(pv.propertyName)) {
               info.hostRuntime = (RuntimeInfo) pv.value;
            }
         }
      }
   }

   public static void updateHealthCheckResults(DataService dataService,
         ManagedObjectReference dvsRef,
         Map<ManagedObjectReference, HealthCheckRuntimeInfo> healthInfoByHost)
         throws Exception {
      // Returns without touching the map when VcServiceUtil.isMNVc is true for the switch's server
      // GUID, and likewise when the switch reports no member runtime.
      if (VcServiceUtil.isMNVc(dvsRef.getServerGuid())) {
         return;
      }

      HostMember.RuntimeInfo[] runtimeInfo = (HostMember.RuntimeInfo[]) QueryUtil.getProperty(
            dataService, dvsRef, "runtime.hostMemberRuntime");
      if (runtimeInfo == null) {
         return;
      }

      for (HostMember.RuntimeInfo hostMemberRuntime : runtimeInfo) {
         if (hostMemberRuntime.host != null) {
            HealthCheckRuntimeInfo info =
                  healthInfoByHost.get(hostMemberRuntime.host);
            if (info != null) {
               // Only the health check result is copied; the status and detail already on the
               // entry are kept as they are.
               info.runtime.healthCheckResult =
                     hostMemberRuntime.healthCheckResult;
            }
         }
      }
   }

   public static void updateHealthCheckUplinksInfo(
         DistributedVirtualSwitch dvs,
         HostMember[] hostMembers,
         HealthCheckRuntimeInfo[] healthInfo) throws Exception {
      // Get pnic keys from host members.
      Map<String, String> pnicsByKey = getPnicsByKey(hostMembers);
      // With no pnic-backed uplink keys there is nothing to fetch, and every entry keeps its
      // current uplinks.
      if (pnicsByKey.isEmpty()) {
         // Nothing to do
         return;
      }

      // Restricts the fetch to connected uplink ports whose keys appear in the host members' pnic
      // backing.
      PortCriteria pc = new PortCriteria();
      pc.connected = true;
      pc.uplinkPort = true;
      pc.portKey = pnicsByKey.keySet().toArray(
            new String[pnicsByKey.size()]);

      Map<ManagedObjectReference, Collection<UplinkPortSpec>> uplinkSpecsByHost
            = new HashMap<ManagedObjectReference,
               Collection<UplinkPortSpec>>();

      DistributedVirtualPort[] ports = dvs.fetchPorts(pc);

      for (DistributedVirtualPort port : ports) {
         UplinkPortSpec portSpec = new UplinkPortSpec();
         portSpec.uplinkPortKey = port.key;
         portSpec.uplinkPortName = port.config.name;

         String pnicDevice = null;
         // Example: a member maps uplink key 10 to device A. Port 10, whose connectee nicKey is A,
         // gets backingPhysicalNic A, while a port 10 reporting device B keeps it unset and is
         // left out below.
         if (port.connectee != null
               && !StringUtil.isNullOrEmpty(port.connectee.nicKey)) {
            pnicDevice = port.connectee.nicKey;
            // Validation: Ensure that the backing pnic device is the expected
            //    one.
            if (pnicDevice.equals(pnicsByKey.get(port.key))) {
               portSpec.backingPhysicalNic = pnicsByKey.get(port.key);
            }
         }

         if (!StringUtil.isNullOrEmpty(portSpec.backingPhysicalNic)) {
            // Ports are grouped by proxyHost, which is later matched against each entry's
            // runtime.host.
            if (!uplinkSpecsByHost.containsKey(port.proxyHost)) {
               uplinkSpecsByHost.put(port.proxyHost,
                     new ArrayList<UplinkPortSpec>());
            }

            uplinkSpecsByHost.get(port.proxyHost).add(portSpec);
         }
      }

      // Set uplinks for all details.
      for (HealthCheckRuntimeInfo currentInfoSpec : healthInfo) {

         Collection<UplinkPortSpec> currentUplinks =
               uplinkSpecsByHost.get(currentInfoSpec.runtime.host);

         // Entries whose host has no matching port keep whatever uplinks they already had.
         if (currentUplinks != null) {
            currentInfoSpec.uplinks =
                  currentUplinks.toArray(
                        new UplinkPortSpec[currentUplinks.size()]);
         }
      }
   }

   /**
    * Maps uplink port key to backing pnic device across all members. Members without a pnic
    * backing are skipped, and a key repeated across members keeps the last device seen. Never
    * returns null.
    */
   public static Map<String, String>
         getPnicsByKey(HostMember[] hostMembers) {
      Map<String, String> pnicsByKey = new HashMap<String, String>();

      if (hostMembers == null) {
         return pnicsByKey;
      }

      for (HostMember member : hostMembers) {
         if (member == null || member.config == null ||
               !(member.config.backing instanceof HostMember.PnicBacking)) {
            continue;
         }

         HostMember.PnicSpec[] backingPnics =
               ((HostMember.PnicBacking) member.config.backing).pnicSpec;

         if (backingPnics != null) {
            for (HostMember.PnicSpec pnicSpec : backingPnics) {
               pnicsByKey.put(pnicSpec.uplinkPortKey,
                     pnicSpec.pnicDevice);
            }
         }
      }
      return pnicsByKey;
   }

   public static void removeStaleHealthCheckResults(
         HealthCheckRuntimeInfo[] healthInfo) {
      // Both lists are reused for each host and cleared at the start of its pass.
      ArrayList<String> uplinkPortKeys = new ArrayList<String>();
      List<HostMember.HealthCheckResult> healthCheckResults =
            new ArrayList<HostMember.HealthCheckResult>();
      for (HealthCheckRuntimeInfo hostHealthInfo : healthInfo) {

         // Entries with no results are left as null rather than becoming empty arrays.
         if (hostHealthInfo.runtime.healthCheckResult == null) {
            continue;
         }

         uplinkPortKeys.clear();
         // Without uplinks the key list stays empty, so every uplink result of that host is
         // removed.
         if (hostHealthInfo.uplinks != null) {
            for (UplinkPortSpec uplinkSpec : hostHealthInfo.uplinks) {
               uplinkPortKeys.add(uplinkSpec.uplinkPortKey);
            }
         }

         healthCheckResults.clear();
         ArrayUtil.append(healthCheckResults,
               hostHealthInfo.runtime.healthCheckResult);

         for (Iterator<HostMember.HealthCheckResult> iterator =
               healthCheckResults.iterator(); iterator.hasNext();) {
            HostMember.HealthCheckResult result = iterator.next();
            // Only uplink results are filtered, and other result types are always kept. Example:
            // uplinks 10 and 11 keep the results for ports 10 and 11 and drop one for port 12.
            if (result instanceof HostMember.UplinkHealthCheckResult) {
               String uplinkKey = ((HostMember.UplinkHealthCheckResult) result).uplinkPortKey;
               if (!uplinkPortKeys.contains(uplinkKey)) {
                  iterator.remove();
               }
            }
         }

         // Set the new health check results.
         hostHealthInfo.runtime.healthCheckResult = healthCheckResults
               .toArray(new HostMember.HealthCheckResult[healthCheckResults.size()]);
      }
   }

   public static void updateHealthCheckResultsSummary(
         HealthCheckRuntimeInfo[] healthInfo) {

      for (HealthCheckRuntimeInfo hostHealthInfo : healthInfo) {
         if (hostHealthInfo.runtime.healthCheckResult == null) {
            continue;
         }

         for (HostMember.HealthCheckResult result : hostHealthInfo.runtime
               .healthCheckResult) {
            // VLAN: any untrunked VLAN gives yellow; otherwise no trunked VLAN gives gray;
            // otherwise the result is green.
            if (result instanceof VmwareDistributedVirtualSwitch.VlanHealthCheckResult) {

               VmwareDistributedVirtualSwitch.VlanHealthCheckResult vlanResult =
                     (VmwareDistributedVirtualSwitch.VlanHealthCheckResult) result;
               if (!ArrayUtil.isNullOrEmpty(vlanResult.untrunkedVlan)) {
                  vlanResult.summary = ManagedEntity.Status.yellow.toString();
               } else if (ArrayUtil.isNullOrEmpty(vlanResult.trunkedVlan)) {
                  vlanResult.summary = ManagedEntity.Status.gray.toString();
               } else {
                  vlanResult.summary = ManagedEntity.Status.green.toString();
               }
            } else if (result instanceof VmwareDistributedVirtualSwitch.MtuHealthCheckResult) {

               VmwareDistributedVirtualSwitch.MtuHealthCheckResult mtuResult =
                     (VmwareDistributedVirtualSwitch.MtuHealthCheckResult) result;
               // MTU: a mismatch, or any VLAN not supporting the switch MTU, gives yellow;
               // otherwise no supporting VLAN gives gray; otherwise the result is green.
               if (mtuResult.mtuMismatch
                     || !ArrayUtil.isNullOrEmpty(mtuResult.vlanNotSupportSwitchMtu)) {
                  mtuResult.summary = ManagedEntity.Status.yellow.toString();
               } else if (ArrayUtil.isNullOrEmpty(mtuResult.vlanSupportSwitchMtu)) {
                  mtuResult.summary = ManagedEntity.Status.gray.toString();
               } else {
                  mtuResult.summary = ManagedEntity.Status.green.toString();
               }

            } else if (result instanceof VmwareDistributedVirtualSwitch.TeamingHealthCheckResult) {

               VmwareDistributedVirtualSwitch.TeamingHealthCheckResult teamingResult =
                     (VmwareDistributedVirtualSwitch.TeamingHealthCheckResult) result;

               // Teaming: either mismatch status gives yellow, and every other status gives green,
               // so there is no gray case here. Results of other types keep their summary.
               if (teamingResult.teamingStatus.equals(
                     VmwareDistributedVirtualSwitch.TeamingMatchStatus.iphashMismatch.toString()) ||
                     teamingResult.teamingStatus.equals(
                           VmwareDistributedVirtualSwitch.TeamingMatchStatus.nonIphashMismatch.toString())) {
                  teamingResult.summary =
                        ManagedEntity.Status.yellow.toString();
               } else {
                  teamingResult.summary = ManagedEntity.Status.green.toString();
               }
            }
         }
      }
   }
}

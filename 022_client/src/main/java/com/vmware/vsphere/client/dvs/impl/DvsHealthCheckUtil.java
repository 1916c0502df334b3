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
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.network.HealthCheckRuntimeInfo;
import com.vmware.vsphere.client.network.UplinkPortSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class DvsHealthCheckUtil {


   /**
    * Extracts the host member's runtime information from their configuration into an internal
    * structure.
    * @param hostMembers
    */
   public static Map<ManagedObjectReference, HealthCheckRuntimeInfo> getHealthInfoByHost(
      HostMember[] hostMembers) {
      // Null or empty input gives null rather than an empty map, so callers must check for null.
      if (hostMembers == null || hostMembers.length == 0) {
         return null;
      }
      Map<ManagedObjectReference, HealthCheckRuntimeInfo> runtimeInfoByHost =
         new HashMap<ManagedObjectReference, HealthCheckRuntimeInfo>();
      for (HostMember member : hostMembers) {
         // Members without a host cannot be keyed and are skipped. If two members share a host,
         // the later one replaces the earlier.
         if (member == null || member.config == null || member.config.host == null) {
            continue;
         }
         HealthCheckRuntimeInfo info = new HealthCheckRuntimeInfo();
         // Only status, detail and host are copied. healthCheckResult stays unset until
         // updateHealthCheckResults fills it.
         info.runtime = new HostMember.RuntimeInfo();
         info.runtime.status = member.status;
         info.runtime.statusDetail = member.statusDetail;
         info.runtime.host = member.config.host;
         runtimeInfoByHost.put(member.config.host, info);
      }
      return runtimeInfoByHost;
   }


   /**
    * Retrieves host related information for the provided set of hosts. It updates the provided map
    * with the obtained host name and runtime information for every host.
    * @param dataService
    * @param healthInfoByHost
    * @throws Exception
    */
   public static void updateHostRuntimeInfo(DataService dataService,
      Map<ManagedObjectReference, HealthCheckRuntimeInfo> healthInfoByHost) throws Exception {
      // The map must not be null. Its keys are the hosts whose name and runtime are queried.
      Set<ManagedObjectReference> hostSet = healthInfoByHost.keySet();
      PropertyValue[] hostProperties =
         QueryUtil.getProperties(dataService, hostSet.toArray(), new String[] { "name", "runtime" });
      for (PropertyValue pv : hostProperties) {
         // A property whose object is not a key in the map is ignored. Entries whose properties
         // are missing keep their old values.
         HealthCheckRuntimeInfo info = healthInfoByHost.get(pv.resourceObject);
         if (info == null) {
            continue;
         }
         if ("name".equals(pv.propertyName)) {
            info.hostName = (String) pv.value;
         } else if ("runtime".equals(pv.propertyName)) {
            info.hostRuntime = (RuntimeInfo) pv.value;
         }
      }
   }


   /**
    * Retrieves the health check runtime information of all members of the
    * DistributedVirtualSwitch and stores the results of the hosts present in the provided map.
    * @param dataService
    * @param dvsRef
    * @param healthInfoByHost
    * @throws Exception
    */
   public static void updateHealthCheckResults(DataService dataService,
      ManagedObjectReference dvsRef,
      Map<ManagedObjectReference, HealthCheckRuntimeInfo> healthInfoByHost) throws Exception {
      HostMember.RuntimeInfo[] runtimeInfo =
         (HostMember.RuntimeInfo[]) QueryUtil.getProperty(dataService, dvsRef,
            "runtime.hostMemberRuntime");
      // When the switch has no member runtime data, every entry in the map is left unchanged.
      if (runtimeInfo == null) {
         return;
      }
      for (HostMember.RuntimeInfo hostMemberRuntime : runtimeInfo) {
         if (hostMemberRuntime.host == null) {
            continue;
         }
         // Only hosts already in the map are updated. Their runtime must be non-null, as
         // getHealthInfoByHost guarantees.
         HealthCheckRuntimeInfo info = healthInfoByHost.get(hostMemberRuntime.host);
         if (info == null) {
            continue;
         }
         info.runtime.healthCheckResult = hostMemberRuntime.healthCheckResult;
      }
   }


   /**
    * Updates the provided set of {@link HealthCheckRuntimeInfo} objects with their uplink port
    * related data.
    * @param dvs
    * @param hostMembers
    * @param healthInfo
    * @throws Exception
    */
   public static void updateHealthCheckUplinksInfo(DistributedVirtualSwitch dvs,
      HostMember[] hostMembers, HealthCheckRuntimeInfo[] healthInfo) throws Exception {

      // First find uplinkPortKey -> backingUplinkName for all uplinks on all switch members.

      Map<String, String> pnicsByKey = getPnicsByKey(hostMembers);
      // When no member has pnic-backed uplinks, no ports are fetched and no uplinks are set.
      if (!pnicsByKey.isEmpty()) {

         PortCriteria pc = new PortCriteria();
         pc.connected = true;
         pc.uplinkPort = true;
         pc.portKey = pnicsByKey.keySet().toArray(new String[pnicsByKey.size()]);

         // Query all connected uplink ports which match the stored port keys
         Map<ManagedObjectReference, Collection<UplinkPortSpec>> uplinkSpecsByHost =
            new HashMap<ManagedObjectReference, Collection<UplinkPortSpec>>();
         for (DistributedVirtualPort port : dvs.fetchPorts(pc)) {
            UplinkPortSpec portSpec = new UplinkPortSpec();
            portSpec.uplinkPortKey = port.key;
            portSpec.uplinkPortName = port.config.name;
            String pnicDevice = null;
            if (port.connectee != null && StringUtils.isNotEmpty(port.connectee.nicKey)) {
               pnicDevice = port.connectee.nicKey;
               // A port is kept only if its connected NIC is the one recorded for its key. For
               // example, with k1 mapped to nicA, connectee nicA is kept and nicB is dropped.
               if (pnicDevice.equals(pnicsByKey.get(port.key))) {
                  portSpec.backingPhysicalNic = pnicsByKey.get(port.key);
               }
            }
            if (!StringUtils.isEmpty(portSpec.backingPhysicalNic)) {
               // Ports are grouped by proxy host. A port with a null proxy host goes under the
               // null key, which HashMap accepts.
               if (!uplinkSpecsByHost.containsKey(port.proxyHost)) {
                  uplinkSpecsByHost.put(port.proxyHost, new ArrayList<UplinkPortSpec>());
               }
               uplinkSpecsByHost.get(port.proxyHost).add(portSpec);
            }
         }

         for (HealthCheckRuntimeInfo currentInfoSpec : healthInfo) {
            Collection<UplinkPortSpec> currentUplinks =
               uplinkSpecsByHost.get(currentInfoSpec.runtime.host);

            // Hosts with no matching uplink ports keep their previous uplinks value, which is not
            // cleared.
            if (currentUplinks != null) {
               currentInfoSpec.uplinks =
                  currentUplinks.toArray(new UplinkPortSpec[currentUplinks.size()]);
            }
         }
      }
   }


   /**
    * A utility method that maps the uplink port keys of all pnic-backed members of the provided
    * set of host members to the physical NIC devices backing them.
    * @param hostMembers
    */
   public static Map<String, String> getPnicsByKey(HostMember[] hostMembers) {
      Map<String, String> pnicsByKey = new HashMap<String, String>();
      if (hostMembers == null) {
         return pnicsByKey;
      }
      for (HostMember member : hostMembers) {
         if (member == null || member.config == null) {
            continue;
         }
         // Only pnic-backed members contribute. Other backings and null pnic lists add nothing.
         if (!(member.config.backing instanceof HostMember.PnicBacking)) {
            continue;
         }
         HostMember.PnicSpec[] backingPnics =
            ((HostMember.PnicBacking) member.config.backing).pnicSpec;
         if (backingPnics == null) {
            continue;
         }
         for (HostMember.PnicSpec pnicSpec : backingPnics) {
            // If the same uplink port key occurs more than once, the last pnic device wins.
            pnicsByKey.put(pnicSpec.uplinkPortKey, pnicSpec.pnicDevice);
         }
      }
      return pnicsByKey;
   }


   /**
    * Prunes the provided array of {@link HealthCheckRuntimeInfo} objects so that they do not hold
    * uplink health check results for uplink ports that are not listed in their uplinks.
    * @param healthInfo
    */
   public static void removeStaleHealthCheckResults(HealthCheckRuntimeInfo[] healthInfo) {
      ArrayList<String> uplinkPortKeys = new ArrayList<String>();
      List<HostMember.HealthCheckResult> healthCheckResults = new ArrayList<HostMember.HealthCheckResult>();

      // Run this after updateHealthCheckUplinksInfo. It compares against the uplinks set there.
      for (HealthCheckRuntimeInfo hostHealthInfo : healthInfo) {
         if (hostHealthInfo.runtime.healthCheckResult == null) {
            continue;
         }
         // Both lists are shared across hosts and cleared for each one, so entries from one host
         // never carry over to the next.
         uplinkPortKeys.clear();
         if (hostHealthInfo.uplinks != null) {
            for (UplinkPortSpec uplinkSpec : hostHealthInfo.uplinks) {
               uplinkPortKeys.add(uplinkSpec.uplinkPortKey);
            }
         }
         healthCheckResults.clear();
         CollectionUtils.addAll(healthCheckResults,
            ObjectUtils.defaultIfNull(hostHealthInfo.runtime.healthCheckResult,
               new HostMember.HealthCheckResult[0]));

         for (Iterator<HostMember.HealthCheckResult> iterator = healthCheckResults.iterator(); iterator
            .hasNext();) {
            HostMember.HealthCheckResult result = iterator.next();
            // Non-uplink results are always kept. If a host has no uplinks, all of its uplink
            // results are removed.
            if (result instanceof HostMember.UplinkHealthCheckResult) {
               String uplinkKey = ((HostMember.UplinkHealthCheckResult) result).uplinkPortKey;
               if (!uplinkPortKeys.contains(uplinkKey)) {
                  iterator.remove();
               }
            }
         }
         // The host's result array is replaced with the pruned copy, which may be empty.
         hostHealthInfo.runtime.healthCheckResult =
            healthCheckResults.toArray(new HostMember.HealthCheckResult[healthCheckResults.size()]);
      }
   }


   /**
    * A utility method which sets the summary property of each VLAN, MTU and teaming
    * {@link HostMember.HealthCheckResult} in the provided {@link HealthCheckRuntimeInfo} array to
    * the status (green, yellow or gray) of that check.
    * @param healthInfo
    */
   public static void updateHealthCheckResultsSummary(HealthCheckRuntimeInfo[] healthInfo) {
      for (HealthCheckRuntimeInfo hostHealthInfo : healthInfo) {
         if (hostHealthInfo.runtime.healthCheckResult != null) {
            for (HostMember.HealthCheckResult result : hostHealthInfo.runtime.healthCheckResult) {
               // Each summary is written into the result object in place. Results of other types
               // keep their existing summary.
               if (result instanceof VmwareDistributedVirtualSwitch.VlanHealthCheckResult) {
                  VmwareDistributedVirtualSwitch.VlanHealthCheckResult vlanResult =
                     (VmwareDistributedVirtualSwitch.VlanHealthCheckResult) result;
                  // untrunkedVlan specifies mismatches, trunkedVlan specifies the VLAN IDs
                  // which are trunked correctly.
                  if (!ArrayUtils.isEmpty(vlanResult.untrunkedVlan)) {
                     // A single untrunked VLAN is enough for yellow. Gray means no VLANs were
                     // reported at all, and green means some VLANs are trunked and none are
                     // untrunked.
                     vlanResult.summary = ManagedEntity.Status.yellow.toString();
                  } else if (ArrayUtils.isEmpty(vlanResult.trunkedVlan)) {
                     vlanResult.summary = ManagedEntity.Status.gray.toString();
                  } else {
                     vlanResult.summary = ManagedEntity.Status.green.toString();
                  }

               } else if (result instanceof VmwareDistributedVirtualSwitch.MtuHealthCheckResult) {
                  VmwareDistributedVirtualSwitch.MtuHealthCheckResult mtuResult =
                     (VmwareDistributedVirtualSwitch.MtuHealthCheckResult) result;
                  // Any MTU mismatch or unsupported VLAN gives yellow. Gray means no supporting
                  // VLANs were reported, and green means some VLANs support the MTU and nothing
                  // failed.
                  if (mtuResult.mtuMismatch || !ArrayUtils.isEmpty(mtuResult.vlanNotSupportSwitchMtu)) {
                     mtuResult.summary = ManagedEntity.Status.yellow.toString();
                  } else if (ArrayUtils.isEmpty(mtuResult.vlanSupportSwitchMtu)) {
                     mtuResult.summary = ManagedEntity.Status.gray.toString();
                  } else {
                     mtuResult.summary = ManagedEntity.Status.green.toString();
                  }

               } else if (result instanceof VmwareDistributedVirtualSwitch.TeamingHealthCheckResult) {
                  VmwareDistributedVirtualSwitch.TeamingHealthCheckResult teamingResult =
                     (VmwareDistributedVirtualSwitch.TeamingHealthCheckResult) result;
                  // Only the two mismatch statuses give yellow. Any other teaming status is shown
                  // as green.
                  if (teamingResult.teamingStatus
                     .equals(VmwareDistributedVirtualSwitch.TeamingMatchStatus.iphashMismatch.toString())
                     || teamingResult.teamingStatus
                        .equals(VmwareDistributedVirtualSwitch.TeamingMatchStatus.nonIphashMismatch.toString())) {
                     teamingResult.summary = ManagedEntity.Status.yellow.toString();
                  } else {
                     teamingResult.summary = ManagedEntity.Status.green.toString();
                  }
               }
            }
         }
      }
   }
}

/*
 * Turns switch health check results for one host into display rows and appends them to the shared
 * collections' item list. Callers set the host with setHost first, and each add method then tags
 * its rows with that host. VLAN and MTU results are first matched to a pnic and uplink name
 * through the host-keyed maps; a result whose uplink port key has no pnic gives no rows. Otherwise
 * each non-empty range array gives one row with a status text and icon. Teaming results always add
 * exactly one row, with an unknown status when the result or its status is missing.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.network.NumericRangeUtil;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckDetailsItemData;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckPnicBindingData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Keeps the current host in fields, so a host's results must be added after setHost for that host
 * and before the host is changed.
 */
public class DvsHealthCheckDetailsDataParser {

   /**
    * Status icon classes: green for supported or normal, yellow for not supported or mismatch
    * warnings, and gray when the teaming status is unknown.
    */
   private static final String ICON_GREEN = "vsphere-icon-status-ok";
   private static final String ICON_YELLOW = "vsphere-icon-status-warning";
   private static final String ICON_GRAY = "vsphere-icon-status-unknown";
   /*
    * Name and moref of the host whose health check results are parsed. The name is
    * used to look up the pnic and uplink names of the host.
    */
   private String hostName;
   private ManagedObjectReference hostMor;

   public DvsHealthCheckDetailsDataParser() {

   }

   /**
    * Set the name and moref of the host concerned.
    * @param hostName Name of concerned host.
    * @param hostMor Moref of concerned host.
    */
   public void setHost(String hostName, ManagedObjectReference hostMor) {
      // Overwrites the previous host; rows already added keep the old name and moref.
      this.hostName = hostName;
      this.hostMor = hostMor;
   }

   /**
    * Adds a complex object to the health check details items data.
    * @param healthCheckResult Health check result of the VLAN health check.
    * @param dvsHealthCheckDetailsCollections Collections required for the parsing.
    */
   public void addVlanHealthCheckDetails(
         VmwareDistributedVirtualSwitch.VlanHealthCheckResult healthCheckResult,
         DvsHealthCheckDetailsCollections dvsHealthCheckDetailsCollections)
         throws Exception {

      // Resolved once and shared by both rows. It is null when the port key has no pnic on this
      // host, and then both format calls return null and nothing is added.
      DvsHealthCheckPnicBindingData healthCheckPnicsBindingData =
            formatPnicAndUplinkInfo(healthCheckResult.uplinkPortKey,
                  dvsHealthCheckDetailsCollections);

      DvsHealthCheckDetailsItemData healthCheckTrunkedVlanItemData =
            formatVlanTrunkedInfo(healthCheckPnicsBindingData, healthCheckResult);
      DvsHealthCheckDetailsItemData healthCheckUnrunkedVlanItemData =
            formatVlanUntrunkedInfo(healthCheckPnicsBindingData, healthCheckResult);

      // The trunked row is added before the untrunked one. A result with both ranges yields a
      // supported row followed by a not-supported row, both with the same pnic and uplink.
      if (healthCheckTrunkedVlanItemData != null) {
         dvsHealthCheckDetailsCollections.getDvsHealthCheckDetailsItemDataList().add(
               healthCheckTrunkedVlanItemData);
      }

      if (healthCheckUnrunkedVlanItemData != null) {
         dvsHealthCheckDetailsCollections.getDvsHealthCheckDetailsItemDataList().add(
               healthCheckUnrunkedVlanItemData);
      }
   }

   /**
    * Adds a complex object to the health check details items data.
    * @param healthCheckResult Health check result of the MTU health check.
    * @param dvsHealthCheckDetailsCollections Collections required for the parsing.
    */
   public void addMtuHealthCheckDetails(
         VmwareDistributedVirtualSwitch.MtuHealthCheckResult healthCheckResult,
         DvsHealthCheckDetailsCollections dvsHealthCheckDetailsCollections)
         throws Exception {

      // Same lookup as for VLAN, so a missing pnic means the MTU result adds no rows.
      DvsHealthCheckPnicBindingData healthCheckPnicsBindingData =
            formatPnicAndUplinkInfo(healthCheckResult.uplinkPortKey,
                  dvsHealthCheckDetailsCollections);

      DvsHealthCheckDetailsItemData healthCheckMtuVlanSupportedItemData =
            formatMtuVlanSupportedInfo(healthCheckPnicsBindingData, healthCheckResult);
      DvsHealthCheckDetailsItemData healthCheckMtuVlanNotSupportedItemData =
            formatMtuVlanNotSupportedInfo(healthCheckPnicsBindingData, healthCheckResult);

      // The supported-MTU row comes before the not-supported row, and each is skipped when its
      // range array is null or empty.
      if (healthCheckMtuVlanSupportedItemData != null) {
         dvsHealthCheckDetailsCollections
               .getDvsHealthCheckDetailsItemDataList().add(healthCheckMtuVlanSupportedItemData);
      }

      if (healthCheckMtuVlanNotSupportedItemData != null) {
         dvsHealthCheckDetailsCollections.getDvsHealthCheckDetailsItemDataList().add(
               healthCheckMtuVlanNotSupportedItemData);
      }
   }

   /**
    * Adds a complex object to the health check details items data.
    * @param healthCheckResult Health check result of the TeamingHealth check.
    * @param dvsHealthCheckDetailsCollections Collections required for the parsing.
    */
   public void addIpHashHealthCheckDetails(
         VmwareDistributedVirtualSwitch.TeamingHealthCheckResult healthCheckResult,
         DvsHealthCheckDetailsCollections dvsHealthCheckDetailsCollections) {

      // Unlike VLAN and MTU, the teaming row needs no pnic lookup and is added even when the
      // result is null.
      DvsHealthCheckDetailsItemData dvsHealthCheckIpHashItemData =
            new DvsHealthCheckDetailsItemData();
      dvsHealthCheckIpHashItemData.hostName = this.hostName;
      dvsHealthCheckIpHashItemData.hostMor = this.hostMor;

      if (healthCheckResult != null && healthCheckResult.teamingStatus != null) {

         // Translates the raw teamingStatus name into its localized detail text. A status outside
         // the four mapped names leaves ipHashDetails null.
         Map<String, String> ipHashStatusMap = getIpHashStatusMap();

         dvsHealthCheckIpHashItemData.ipHashDetails =
               ipHashStatusMap.get(healthCheckResult.teamingStatus);

         // Both mismatch kinds count as a warning, and every other non-null status, including
         // unmapped ones, shows as normal with the green icon. For example, nonIphashMatch gives
         // normal and green, while iphashMismatch gives warning and yellow.
         final boolean ipHashMismatch =
               healthCheckResult.teamingStatus.equals(
                     VmwareDistributedVirtualSwitch.TeamingMatchStatus.iphashMismatch.name());
         final boolean nonIphashMismatch =
               healthCheckResult.teamingStatus.equals(
                     VmwareDistributedVirtualSwitch.TeamingMatchStatus.nonIphashMismatch.name());

         if (ipHashMismatch || nonIphashMismatch) {
            dvsHealthCheckIpHashItemData.teamingStatus =
                  NetworkStringUtil.getString("dvs.healthCheck.status.warning");
            dvsHealthCheckIpHashItemData.teamingStatusIcon = ICON_YELLOW;
         }
         else {
            dvsHealthCheckIpHashItemData.teamingStatus =
                  NetworkStringUtil.getString("dvs.healthCheck.status.normal");
            dvsHealthCheckIpHashItemData.teamingStatusIcon = ICON_GREEN;
         }
      }
      else {
         // A missing result or status gives the unknown text, "na" details and the gray icon.
         dvsHealthCheckIpHashItemData.teamingStatus =
               NetworkStringUtil.getString("dvs.healthCheck.status.unknown");
         dvsHealthCheckIpHashItemData.ipHashDetails =
               NetworkStringUtil.getString("na");
         dvsHealthCheckIpHashItemData.teamingStatusIcon = ICON_GRAY;
      }

      dvsHealthCheckDetailsCollections.getDvsHealthCheckDetailsItemDataList().add(
            dvsHealthCheckIpHashItemData);
   }

   private Map<String, String> getIpHashStatusMap() {
      // Built anew on each call. The keys are the enum constant names, matching the string form of
      // teamingStatus compared above.
      Map<String, String> ipHashStatusMap = new HashMap<String, String>();

      ipHashStatusMap.put(VmwareDistributedVirtualSwitch.TeamingMatchStatus.iphashMatch.name(),
            NetworkStringUtil.getString("dvs.healthCheck.teaming.status.iphashMatch"));

      ipHashStatusMap.put(VmwareDistributedVirtualSwitch.TeamingMatchStatus.iphashMismatch.name(),
            NetworkStringUtil.getString("dvs.healthCheck.teaming.status.iphashMismatch"));

      ipHashStatusMap.put(VmwareDistributedVirtualSwitch.TeamingMatchStatus.nonIphashMatch.name(),
            NetworkStringUtil.getString("dvs.healthCheck.teaming.status.nonIphashMatch"));

      ipHashStatusMap.put(VmwareDistributedVirtualSwitch.TeamingMatchStatus.nonIphashMismatch.name(),
            NetworkStringUtil.getString("dvs.healthCheck.teaming.status.nonIphashMismatch"));

      return ipHashStatusMap;
   }

   /*
    * For a given pair of host name and Uplink port key we get the corresponding pnicName as for
    * the uplinkName.
    * @param uplinkPortKey The Uplink port key.
    * @param dvsHealthCheckDetailsCollections Holds the map of all pnicNames and the map of all
    * uplinkNames of the hosts. The map structure is
    * <Host Name><<Uplink port key><Pnic Name>> and <Host Name><<Uplink port key><Uplink Name>>
    * @return Structure that holds pnicName and uplinkName, or null if no pnic is found.
    */
   private DvsHealthCheckPnicBindingData formatPnicAndUplinkInfo(String uplinkPortKey,
         DvsHealthCheckDetailsCollections dvsHealthCheckDetailsCollections) throws Exception {

      // Stays null unless this host's pnic map holds the port key. Each host entry is scanned and
      // its key compared with hostName, rather than looked up directly.
      DvsHealthCheckPnicBindingData healthCheckPnicBindingItemData = null;

      for (Map.Entry<String, Map<String, String>> uplingKeyAndPnicNameHostMap : dvsHealthCheckDetailsCollections
            .getHostNamePortKeyPnicMap()
            .entrySet()) {

         if (uplingKeyAndPnicNameHostMap.getKey().equals(this.hostName)) {

            Map<String, String> uplinkPnicMap = uplingKeyAndPnicNameHostMap.getValue();

            if (uplinkPnicMap.keySet().contains(uplinkPortKey)) {
               healthCheckPnicBindingItemData = new DvsHealthCheckPnicBindingData();
               healthCheckPnicBindingItemData.hostName = this.hostName;
               healthCheckPnicBindingItemData.hostMor = this.hostMor;

               healthCheckPnicBindingItemData.pnicName = uplinkPnicMap.get(uplinkPortKey);
            }
         }
      }

      // The uplink name is looked up only when a pnic was found, so a port key missing from the
      // pnic map returns null even if an uplink name exists for it.
      if (healthCheckPnicBindingItemData == null) {
         return null;
      }

      for (Map.Entry<String, Map<String, String>> uplingKeyAndUplinkNameHostMap : dvsHealthCheckDetailsCollections
            .getHostNamePortKeyUplinkMap()
            .entrySet()) {

         if (uplingKeyAndUplinkNameHostMap.getKey().equals(this.hostName)) {

            Map<String, String> uplinkKeyNameMap = uplingKeyAndUplinkNameHostMap.getValue();

            // If the uplink map lacks the key, the binding is still returned with uplinkName
            // unset. For example, the pnic map {host1: {10: vmnic0}} and the uplink map {host1:
            // {10: uplink1}} with hostName host1 give vmnic0 and uplink1 for key 10, and null for
            // key 11.
            if (uplinkKeyNameMap.keySet().contains(uplinkPortKey)) {
               healthCheckPnicBindingItemData.uplinkName = uplinkKeyNameMap.get(uplinkPortKey);
            }
         }
      }

      return healthCheckPnicBindingItemData;
   }

   private DvsHealthCheckDetailsItemData formatVlanTrunkedInfo(
         DvsHealthCheckPnicBindingData healthCheckPnicBindingData,
         VmwareDistributedVirtualSwitch.VlanHealthCheckResult healthCheckResult) {
      // Without a pnic binding there is no row, even when trunked ranges are present.
      if (healthCheckPnicBindingData == null) {
         return null;
      }

      DvsHealthCheckDetailsItemData healthCheckVlanItemDataToFormat = null;
      NumericRange[] trunkedVlan = healthCheckResult.trunkedVlan;

      // ArrayUtils.isNotEmpty is false for both null and zero-length arrays, so either case
      // returns null.
      if (ArrayUtils.isNotEmpty(trunkedVlan)) {
         healthCheckVlanItemDataToFormat =
               fillVlanTrunkItemData(healthCheckPnicBindingData, trunkedVlan);
         healthCheckVlanItemDataToFormat.vlanStatus =
               NetworkStringUtil.getString("dvs.healthCheck.status.supported");
         healthCheckVlanItemDataToFormat.vlanStatusIcon = ICON_GREEN;
      }

      return healthCheckVlanItemDataToFormat;
   }

   private DvsHealthCheckDetailsItemData formatVlanUntrunkedInfo(
         DvsHealthCheckPnicBindingData healthCheckPnicBindingData,
         VmwareDistributedVirtualSwitch.VlanHealthCheckResult healthCheckResult) {
      if (healthCheckPnicBindingData == null) {
         return null;
      }

      DvsHealthCheckDetailsItemData healthCheckVlanItemDataToFormat = null;
      NumericRange[] untrunkedVlan = healthCheckResult.untrunkedVlan;

      // Untrunked ranges are reported as not supported with the yellow icon. Only vlanStatus is
      // set here, and the MTU fields stay unset.
      if (ArrayUtils.isNotEmpty(untrunkedVlan)) {
         healthCheckVlanItemDataToFormat =
               fillVlanTrunkItemData(healthCheckPnicBindingData, untrunkedVlan);
         healthCheckVlanItemDataToFormat.vlanStatus =
               NetworkStringUtil.getString("dvs.healthCheck.status.notSupported");
         healthCheckVlanItemDataToFormat.vlanStatusIcon = ICON_YELLOW;
      }

      return healthCheckVlanItemDataToFormat;
   }

   private DvsHealthCheckDetailsItemData formatMtuVlanNotSupportedInfo(
         DvsHealthCheckPnicBindingData healthCheckPnicBindingData,
         VmwareDistributedVirtualSwitch.MtuHealthCheckResult healthCheckResult) {
      if (healthCheckPnicBindingData == null) {
         return null;
      }

      DvsHealthCheckDetailsItemData healthCheckVlanItemDataToFormat = null;
      NumericRange[] vlanNotSupportSwitchMtu = healthCheckResult.vlanNotSupportSwitchMtu;

      // Ranges whose MTU the switch does not support give a yellow not-supported mtuStatus, and
      // vlanStatus stays unset on MTU rows.
      if (ArrayUtils.isNotEmpty(vlanNotSupportSwitchMtu)) {
         healthCheckVlanItemDataToFormat =
               fillVlanTrunkItemData(healthCheckPnicBindingData, vlanNotSupportSwitchMtu);
         healthCheckVlanItemDataToFormat.mtuStatus =
               NetworkStringUtil.getString("dvs.healthCheck.status.notSupported");
         healthCheckVlanItemDataToFormat.mtuStatusIcon = ICON_YELLOW;
      }

      return healthCheckVlanItemDataToFormat;
   }

   private DvsHealthCheckDetailsItemData formatMtuVlanSupportedInfo(
         DvsHealthCheckPnicBindingData healthCheckPnicBindingData,
         VmwareDistributedVirtualSwitch.MtuHealthCheckResult healthCheckResult) {
      if (healthCheckPnicBindingData == null) {
         return null;
      }

      DvsHealthCheckDetailsItemData healthCheckVlanItemDataToFormat = null;
      NumericRange[] vlanSupportSwitchMtu = healthCheckResult.vlanSupportSwitchMtu;

      // Supported MTU ranges give a green supported mtuStatus.
      if (ArrayUtils.isNotEmpty(vlanSupportSwitchMtu)) {
         healthCheckVlanItemDataToFormat =
               fillVlanTrunkItemData(healthCheckPnicBindingData, vlanSupportSwitchMtu);
         healthCheckVlanItemDataToFormat.mtuStatus =
               NetworkStringUtil.getString("dvs.healthCheck.status.supported");
         healthCheckVlanItemDataToFormat.mtuStatusIcon = ICON_GREEN;
      }

      return healthCheckVlanItemDataToFormat;
   }

   /**
    * Shared by VLAN and MTU rows, so vlanTrunk holds whichever ranges were passed in, not only
    * trunked VLANs.
    */
   private DvsHealthCheckDetailsItemData fillVlanTrunkItemData(
         DvsHealthCheckPnicBindingData healthCheckPnicBindingData, NumericRange[] vlanNummericRange) {
      DvsHealthCheckDetailsItemData healthCheckVlanItemDataToFormat =
            new DvsHealthCheckDetailsItemData();

      // The host fields come from the binding, which formatPnicAndUplinkInfo filled from this
      // parser's current host.
      healthCheckVlanItemDataToFormat.hostName = healthCheckPnicBindingData.hostName;
      healthCheckVlanItemDataToFormat.hostMor = healthCheckPnicBindingData.hostMor;

      healthCheckVlanItemDataToFormat.pnicName = healthCheckPnicBindingData.pnicName;
      healthCheckVlanItemDataToFormat.uplinkName = healthCheckPnicBindingData.uplinkName;

      // NumericRangeUtil.asString renders the ranges as text, and the row keeps only that text.
      healthCheckVlanItemDataToFormat.vlanTrunk = NumericRangeUtil.asString(vlanNummericRange);

      return healthCheckVlanItemDataToFormat;
   }
}

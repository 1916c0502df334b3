/*
 * Answers on-demand property queries for networks, distributed port groups and distributed
 * switches. A network's type comes from its reference type. A distributed port group's type is
 * found in a list of port group info cached in the VIM session. On a cache miss, getDvPgType
 * fetches the DVS config target once, stores the new list in the session and retries the lookup.
 * Switch properties are read from the switch's managed object: uplink port names from an
 * uplink-only port fetch, max MTU, and the network resource control version mapped to 0, 2 or 3.
 * Port group properties that depend on the switch first resolve the owning switch.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroupInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Computes properties on demand for the Network object.
 */
public class NetworkPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory
         .getLog(NetworkPropertyProvider.class);

   // Constants for DVS Network Resource Management version
   private static final int DVS_NETWORK_RESOURCE_CONTROL_VERSION_NA = 0;
   /**
    * Integer values that getDvsNetworkResourceManagementVersion reports; the NA value 0 means the
    * switch or its version could not be read.
    */
   private static final int DVS_NETWORK_RESOURCE_CONTROL_VERSION_2 = 2;
   private static final int DVS_NETWORK_RESOURCE_CONTROL_VERSION_3 = 3;

   /**
    * Only this exact string maps to version 2; any other non-null version string maps to version
    * 3.
    */
   private static final String NETWORK_RESOURCE_CONTROL_VERSION_2 = "version2";

   /**
    * Session key for the cached port group info list; getNetworkType and getIsUplinkPortgroup2
    * read it, and getDvPgType replaces it after a refetch.
    */
   private static final String DVPG_INFO_SESSION_KEY =  "dvPgInfoSessionKey";

   private static final String STANDARD_NETWORK_TYPE = "standardNetwork";
   private static final String UPLINK_PORT_GROUP_TYPE = "uplinkPortGroup";
   /**
    * Type ids returned by getNetworkType.
    */
   private static final int STANDARD_NETWORK_TYPE_ID = 1;
   private static final int DISTRIBUTED_PORT_GROUP_TYPE_ID = 2;
   private static final int UPLINK_PORT_GROUP_TYPE_ID = 3;
   private static final int OPAQUE_NETWORK_TYPE_ID = 4;

   @type ("Network,DistributedVirtualPortgroup,OpaqueNetwork")
   public synchronized int getNetworkType(ManagedObjectReference networkRef) {
      // Any reference that is neither an OpaqueNetwork nor a DistributedVirtualPortgroup,
      // including a plain Network, reports 1.
      int networkType = STANDARD_NETWORK_TYPE_ID;

      if (OpaqueNetwork.class.getSimpleName().equals(networkRef.getType())) {
         networkType = OPAQUE_NETWORK_TYPE_ID;
      } else if (DistributedVirtualPortgroup.class.getSimpleName().equals(
            networkRef.getType())) {

         // The cached list may still be null on the first call; getDvPgType then fetches it.
         List<DistributedVirtualPortgroupInfo> dvPgInfoList =
               (List<DistributedVirtualPortgroupInfo>) VimSessionUtil
                     .getData(DVPG_INFO_SESSION_KEY);

         String pgType = getDvPgType(networkRef, dvPgInfoList, true);

         // Any port group type other than the uplink marker maps to 2, including the
         // standardNetwork fallback, so a port group that cannot be found still reports 2.
         networkType = UPLINK_PORT_GROUP_TYPE.equals(pgType) ? 
               UPLINK_PORT_GROUP_TYPE_ID : 
                  DISTRIBUTED_PORT_GROUP_TYPE_ID;
      }

      return networkType;

   }

   @type ("DistributedVirtualPortgroup")
   public synchronized boolean getIsUplinkPortgroup2(
         ManagedObjectReference networkRef) {

      List<DistributedVirtualPortgroupInfo> dvPgInfoList =
            (List<DistributedVirtualPortgroupInfo>) VimSessionUtil
                  .getData(DVPG_INFO_SESSION_KEY);

      String type = getDvPgType(networkRef, dvPgInfoList, true);
      return UPLINK_PORT_GROUP_TYPE.equals(type);
   }

   @type ("DistributedVirtualPortgroup")
   public synchronized int getConfigVmVnicNetworkResourcePoolKey(
         ManagedObjectReference dvPortGroup) {
      // Returns -1 for every port group, whatever reference is passed in.
      return -1;
   }

   @type ("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public synchronized String[] getDvsUplinkPortNames(
         ManagedObjectReference switchRef) throws Exception {
      DistributedVirtualSwitch dvs =
            (DistributedVirtualSwitch) ManagedObjectUtil
                  .getManagedObject(switchRef);
      // A switch that resolves to no managed object yields an empty array instead of an exception.
      if (dvs == null) {
         return new String[0];
      } else {
         // get the uplink ports
         PortCriteria criteria = new PortCriteria();
         // Limits the fetch to uplink ports, so each returned name belongs to an uplink.
         criteria.uplinkPort = true;
         DistributedVirtualPort[] ports = dvs.fetchPorts(criteria);
         ArrayList<String> names = new ArrayList<String>(ports.length);
         for (DistributedVirtualPort port : ports) {
            names.add(port.config.name);
         }
         return names.toArray(new String[0]);
      }
   }

   @ModelMetadata (
      type = "{DistributedVirtualSwitch,VmwareDistributedVirtualSwitch}",
      property = ("config.uplinkPortPolicy[@type='DVSNameArrayUplinkPortPolicy'].uplinkPortName")
   )
   public synchronized String[] getUplinkPortNames(
         ManagedObjectReference switchRef) throws Exception {
      // Exposes the same array under the uplink port policy property path.
      return getDvsUplinkPortNames(switchRef);
   }

   @ModelMetadata (
      type = "VmwareDistributedVirtualSwitch",
      property = "config[@type='VMwareDVSConfigInfo'].maxMtu"
   )
   public synchronized int getDvsMaxMtu(ManagedObjectReference switchRef)
         throws Exception {
      VmwareDistributedVirtualSwitch vmwareSwitch =
            (VmwareDistributedVirtualSwitch) ManagedObjectUtil
                  .getManagedObject(switchRef);
      VmwareDistributedVirtualSwitch.ConfigInfo configInfo =
            (VmwareDistributedVirtualSwitch.ConfigInfo) vmwareSwitch.getConfig();
      return configInfo.maxMtu;
   }

   @ModelMetadata (
      type = "VmwareDistributedVirtualSwitch",
      property = ("networkResourceManagementVersion")
   )
   public synchronized int 
   getDvsNetworkResourceManagementVersion(ManagedObjectReference switchRef) {

      VmwareDistributedVirtualSwitch vmwareDistributedSwitch;
      // A failed lookup is logged and reported as version 0 instead of being thrown to the caller.
      try {
         vmwareDistributedSwitch =
               (VmwareDistributedVirtualSwitch) ManagedObjectUtil
                     .getManagedObject(switchRef);
      } catch (Exception e) {
         _logger.error("Error occurred while getting the VDS from managed "
               + "object: " + switchRef, e);
         return DVS_NETWORK_RESOURCE_CONTROL_VERSION_NA;
      }

      VmwareDistributedVirtualSwitch.ConfigInfo configInfo =
            (VmwareDistributedVirtualSwitch.ConfigInfo) vmwareDistributedSwitch.getConfig();

      // A missing config or an unset version string also reports 0.
      if (configInfo != null
            && configInfo.networkResourceControlVersion != null) {
         int dvsNetworkResourceManagementVersion;
         // Example: "version2" gives 2, and any other string gives 3.
         if (configInfo.networkResourceControlVersion
               .equals(NETWORK_RESOURCE_CONTROL_VERSION_2)) {
            dvsNetworkResourceManagementVersion =
                  DVS_NETWORK_RESOURCE_CONTROL_VERSION_2;
         } else {
            dvsNetworkResourceManagementVersion =
                  DVS_NETWORK_RESOURCE_CONTROL_VERSION_3;
         }

         return dvsNetworkResourceManagementVersion;
      }

      return DVS_NETWORK_RESOURCE_CONTROL_VERSION_NA;
   }

   /**
    * Matches the port group by reference value. The uplink flag wins over the stored port group
    * type. refetch limits the work to one session refresh per call.
    */
   private synchronized String getDvPgType(ManagedObjectReference networkRef,
         List<DistributedVirtualPortgroupInfo> dvPgInfoList, boolean refetch) {
      if (dvPgInfoList != null) {
         for (DistributedVirtualPortgroupInfo dvPgInfo : dvPgInfoList) {
            // Only the value part of each reference is compared; the reference type is not
            // checked.
            if (networkRef.getValue().equals(dvPgInfo.portgroup.getValue())) {
               if (dvPgInfo.isUplinkPortgroup()) {
                  return UPLINK_PORT_GROUP_TYPE;
               } else {
                  return dvPgInfo.getPortgroupType();
               }
            }
         }
      }

      // Already refetched once; don't fetch again
      if (!refetch) {
         // If the port group is still missing after the fetched list is searched, standardNetwork
         // is returned; callers treat that as a non-uplink port group.
         return STANDARD_NETWORK_TYPE;
      }

      List<DistributedVirtualPortgroupInfo> newDvPgInfoList = null;
      try {
         DistributedVirtualSwitchManager.DvsConfigTarget dvsConfigTarget =
               HostClientUtil.fetchDvsConfigTarget();
         // Arrays.asList gives a fixed-size list backed by the fetched array.
         newDvPgInfoList = Arrays
               .asList(dvsConfigTarget.distributedVirtualPortgroup);

         // Later lookups reuse this list until another miss triggers a new fetch.
         VimSessionUtil.setData(DVPG_INFO_SESSION_KEY, newDvPgInfoList);

      } catch (Exception e) {
         _logger.error("Error when fetching dvs config target.", e);
         // A failed fetch leaves the session list unchanged and falls back to standardNetwork.
         return STANDARD_NETWORK_TYPE;
      }
      // The retry passes refetch false, so a port group that is still missing ends the recursion.
      return getDvPgType(networkRef, newDvPgInfoList, false);
   }

   @type ("DistributedVirtualPortgroup")
   public synchronized int getNetworkResourceManagementVersion(
         ManagedObjectReference networkRef) throws Exception {
      // Reads the version from the switch that owns this port group, with the same 0, 2 or 3
      // mapping.
      ManagedObjectReference switchRef =
            HostClientUtil.getDvsFromDvpg(networkRef);
      return getDvsNetworkResourceManagementVersion(switchRef);
   }

   @ModelMetadata (
      type = "OpaqueNetwork",
      property = ("summary[@type='OpaqueNetworkSummary'].opaqueNetworkId")
   )
   public String getOpaqueNetworkId(ManagedObjectReference networkRef) 
         throws Exception {
      OpaqueNetwork.Summary summary = getOpagueNetworkSummary(networkRef);
      return summary.getOpaqueNetworkId();
   }

   @ModelMetadata (
      type = "OpaqueNetwork",
      property = ("summary[@type='OpaqueNetworkSummary'].opaqueNetworkType")
   )
   public String getOpaqueNetworkType(ManagedObjectReference networkRef) 
         throws Exception {
      OpaqueNetwork.Summary summary = getOpagueNetworkSummary(networkRef);
      return summary.getOpaqueNetworkType();
   }

   private OpaqueNetwork.Summary 
      getOpagueNetworkSummary(ManagedObjectReference networkRef)
            throws Exception {
      OpaqueNetwork opaqueNetwork =
            (OpaqueNetwork) ManagedObjectUtil.getManagedObject(networkRef);
      // The summary is cast to the opaque network summary type, which the id and type getters read
      // from.
      return (OpaqueNetwork.Summary) opaqueNetwork.getSummary();
   }
}

/*
 * Builds lookup data for the opaque networks on a host and pairs each network with the opaque
 * switch that owns it. createOpaqueNetworkMap keys each network by constructOpaqueNetworkKey and
 * attaches the switch found by getOpaqueSwitchByOpaqueNetwork, which in turn relies on
 * checkOpaqueSwitchOwnership's zone test. getOpaqueNetworkByTypeAndId finds a host network from a
 * summary's id and type. The two role checks classify an integer ftRole value.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost;

import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.host.OpaqueNetworkInfo;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vsphere.client.h5.network.dvs.addhost.vnic.model.HostOpaqueNetworkData;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class DvsAddHostWizardUtil {

   /**
    * Null or empty infos give an empty map. Every network gets an entry even when no switch owns
    * it; its switch fields are then left unset. A later network with the same id and type replaces
    * the earlier entry. A null id or type on any network throws IllegalArgumentException.
    */
   public static Map<String, HostOpaqueNetworkData> createOpaqueNetworkMap(
            OpaqueNetworkInfo[] opaqueNetworkInfos, OpaqueSwitch[] opaqueSwitches) {
      Map<String, HostOpaqueNetworkData> resultMap = new HashMap<String, HostOpaqueNetworkData>();
      if (!ArrayUtils.isEmpty(opaqueNetworkInfos)) {
         for (OpaqueNetworkInfo opaqueNetwork : opaqueNetworkInfos) {
            HostOpaqueNetworkData hostOpaqueNetworkData = new HostOpaqueNetworkData();
            hostOpaqueNetworkData.networkName = opaqueNetwork.opaqueNetworkName;
            hostOpaqueNetworkData.networkType = opaqueNetwork.opaqueNetworkType;

            String opaqueNetworkKey = constructOpaqueNetworkKey(opaqueNetwork.opaqueNetworkId,
                     opaqueNetwork.opaqueNetworkType);
            // put in the map the opaque network against its id and type
            resultMap.put(opaqueNetworkKey, hostOpaqueNetworkData);

            if (!ArrayUtils.isEmpty(opaqueSwitches)) {
               OpaqueSwitch opaqueSwitch = getOpaqueSwitchByOpaqueNetwork(opaqueNetwork,
                        opaqueSwitches);
               if (opaqueSwitch != null) {
                  hostOpaqueNetworkData.switchKey = opaqueSwitch.key;
                  hostOpaqueNetworkData.switchName = opaqueSwitch.name;
                  hostOpaqueNetworkData.opaqueSwitch = opaqueSwitch;
               }
            }
         }
      }
      return resultMap;
   }

   /**
    * For id "n1" and type "t1" the key is "n1-t1". Both parts are checked first so that "null" is
    * never embedded in a key.
    */
   public static String constructOpaqueNetworkKey(String opaqueNetworkId,
            String opaqueNetworkType) {
      if (opaqueNetworkId == null) {
         throw new IllegalArgumentException("opaqueNetworkId cannot be null");
      }

      if (opaqueNetworkType == null) {
         throw new IllegalArgumentException("opaqueNetworkType cannot be null");
      }
      return opaqueNetworkId + "-" + opaqueNetworkType;
   }

   /**
    * Returns the first switch in array order that owns the network. Returns null for a null
    * network, for empty switches, or when no switch matches.
    */
   public static OpaqueSwitch getOpaqueSwitchByOpaqueNetwork(
            OpaqueNetworkInfo opaqueNetwork, OpaqueSwitch[] opaqueSwitches) {
      if (opaqueNetwork == null || ArrayUtils.isEmpty(opaqueSwitches)) {
         return null;
      }
      for (OpaqueSwitch opaqueSwitch : opaqueSwitches) {
         if (checkOpaqueSwitchOwnership(opaqueNetwork, opaqueSwitch)) {
            return opaqueSwitch;
         }
      }
      return null;
   }

   /**
    * Both id and type must match. A summary whose id or type is null never matches, because equals
    * is called on the info's fields with the summary value as the argument.
    */
   public static OpaqueNetworkInfo getOpaqueNetworkByTypeAndId(OpaqueNetworkInfo[] opaqueNetworks,
            OpaqueNetwork.Summary opaqueNetworkSummary) {
      if (ArrayUtils.isEmpty(opaqueNetworks) || opaqueNetworkSummary == null) {
         return null;
      }

      String opaqueNetworkId = opaqueNetworkSummary.opaqueNetworkId;
      String opaqueNetworkType = opaqueNetworkSummary.opaqueNetworkType;

      for (OpaqueNetworkInfo opaqueNetworkInfo : opaqueNetworks) {
         if (opaqueNetworkInfo.opaqueNetworkId.equals(opaqueNetworkId)
                  && opaqueNetworkInfo.opaqueNetworkType.equals(opaqueNetworkType)) {
            return opaqueNetworkInfo;
         }
      }

      return null;
   }

   /**
    * Returns false when either side has no zones, so a network without zones belongs to no switch.
    * Null entries on either side are skipped, so a null network zone id is never found and makes
    * the result false. Example: network zones {z1,z2} against switch zones {z1,z2,z3} gives true;
    * network zones {z1,z4} returns false at z4.
    */
   public static boolean checkOpaqueSwitchOwnership(OpaqueNetworkInfo opaqueNetwork,
            OpaqueSwitch opaqueSwitch) {
      if (opaqueNetwork == null || opaqueSwitch == null) {
         return false;
      }
      // the switch owns the network if it has every pnic zone of the network
      String[] opaqueNetworkZoneIds = opaqueNetwork.pnicZone;
      OpaqueSwitch.PhysicalNicZone[] opaqueSwitchZones = opaqueSwitch.pnicZone;

      if (ArrayUtils.isEmpty(opaqueNetworkZoneIds) || ArrayUtils.isEmpty(opaqueSwitchZones)) {
         return false;
      }

      for (String opaqueNetworkZoneId : opaqueNetworkZoneIds) {
         boolean found = false;
         for (OpaqueSwitch.PhysicalNicZone opaqueSwitchZone : opaqueSwitchZones) {
            if (opaqueNetworkZoneId != null && opaqueSwitchZone != null) {
               if (opaqueNetworkZoneId.equals(opaqueSwitchZone.key)) {
                  found = true;
                  break;
               }
            }
         }
         if (found == false) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns true if ftRole is SECONDARY. It will return false for state
    * unknown.
    */
   public static boolean isSecondaryVm(int ftRole) {
      // Any value above 1 counts: 2 gives true, while 1, 0 and negative values give false.
      return ftRole > 1;
   }

   /**
    * Returns true if ftRole is PRIMARY. It will return false for state unknown
    */
   public static boolean isPrimaryVm(int ftRole) {
      // Only exactly 1 gives true.
      return ftRole == 1;
   }

}

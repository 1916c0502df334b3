/*
 * Turns host member models into host list rows for display. It uses three static maps, filled once
 * when the class loads, to turn backend state names into message keys and icon ids.
 * createHostListItems builds one row per model. createOutOfSyncHostListItems keeps only hosts
 * whose runtime status is out of sync. addVdsStateToItem adds the switch state and icon to a row
 * that already exists. Both list builders sort their result by host name.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vsphere.client.dvs.api.host.HostListItemData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.queries.DvsHostMemberModel;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Create host list items from host member models and their RuntimeInfo.
 * Backend state names are mapped to UI message keys and icons.
 */
public class HostListItemHelper {
   // For existing backend Vds states strings
   private static final Map<String, String> vdsStateEnumToMessageKeyMap = new HashMap<String, String>();  // backend vds state to literal resource
   /**
    * Only the disconnected, connected and notResponding state names have keys, so any other state
    * name maps to null.
    */
   private static final Map<String, String> hostConnectionStateToMessageKeyMap = new HashMap<String, String>();
   private static final Map<String, String> vdsStateEnumToIconMap = new HashMap<String, String>();  // backend vds state to icon id

   static {
      // Keys are enum name() strings because RuntimeInfo.status is looked up in these maps as a
      // plain String.
      vdsStateEnumToMessageKeyMap.put(HostMember.HostComponentState.disconnected.name(),
               "HostListItemData.DvsConnectionState.Disconnected");
      vdsStateEnumToMessageKeyMap.put(HostMember.HostComponentState.down.name(),
               "HostListItemData.DvsConnectionState.Down");
      vdsStateEnumToMessageKeyMap.put(HostMember.HostComponentState.up.name(),
               "HostListItemData.DvsConnectionState.Up");
      vdsStateEnumToMessageKeyMap.put(HostMember.HostComponentState.warning.name(),
               "HostListItemData.DvsConnectionState.Warning");
      vdsStateEnumToMessageKeyMap.put(HostMember.HostComponentState.outOfSync.name(),
               "HostListItemData.DvsConnectionState.OutOfSync");
      vdsStateEnumToMessageKeyMap.put(HostMember.HostComponentState.pending.name(),
               "HostListItemData.DvsConnectionState.pending");

      hostConnectionStateToMessageKeyMap.put(HostSystem.ConnectionState.disconnected.name(),
               "HostListItemData.HostState.Disconnected");
      hostConnectionStateToMessageKeyMap
               .put(HostSystem.ConnectionState.connected.name(), "HostListItemData.HostState.Connected");
      hostConnectionStateToMessageKeyMap.put(HostSystem.ConnectionState.notResponding.name(),
               "HostListItemData.HostState.NotResponding");

      // Several states share an icon: warning and outOfSync both use statusYellow, and
      // disconnected and pending both use statusUnknown.
      vdsStateEnumToIconMap.put(HostMember.HostComponentState.disconnected.name(), "statusUnknown");
      vdsStateEnumToIconMap.put(HostMember.HostComponentState.down.name(), "statusRed");
      vdsStateEnumToIconMap.put(HostMember.HostComponentState.up.name(), "statusGreen");
      vdsStateEnumToIconMap.put(HostMember.HostComponentState.warning.name(), "statusYellow");
      vdsStateEnumToIconMap.put(HostMember.HostComponentState.outOfSync.name(), "statusYellow");
      vdsStateEnumToIconMap.put(HostMember.HostComponentState.pending.name(), "statusUnknown");
   }

   /**
    * A null collection makes Validate throw IllegalArgumentException. Each model gives exactly one
    * row. Rows built here carry no switch state; addVdsStateToItem adds it separately.
    */
   public List<HostListItemData> createHostListItems(
            Collection<DvsHostMemberModel> dvsHostMemberModels) {
      Validate.notNull(dvsHostMemberModels);
      List<HostListItemData> hostListItems = new ArrayList<HostListItemData>();
      for (DvsHostMemberModel dvsHostMemberModel : dvsHostMemberModels) {
         hostListItems.add(getHostListItemData(dvsHostMemberModel));
      }
      // sort the list items by {@link HostListItemData#hostName} in Ascending order
      Collections.sort(hostListItems, new Comparator<HostListItemData>() {
         @Override
         public int compare(HostListItemData item0, HostListItemData item1) {
            return ObjectUtil.compare(item0.hostName, item1.hostName);
         }
      });
      return hostListItems;
   }

   /**
    * Returns the list items of the hosts that are out of sync.
    */
   public List<HostListItemData> createOutOfSyncHostListItems(
            Collection<DvsHostMemberModel> dvsHostMemberModels,
            HostMember.RuntimeInfo[] hostMemberRuntimeInfos) {
      Validate.notNull(dvsHostMemberModels);
      List<HostListItemData> hostListItems = new ArrayList<HostListItemData>();
      // When hostMemberRuntimeInfos is null the loop is skipped and an empty list is returned.
      if (hostMemberRuntimeInfos != null) {
         for (DvsHostMemberModel dvsHostMemberModel : dvsHostMemberModels) {
            HostMember.RuntimeInfo hostMemberRuntimeInfo = null;
            // Each model takes the first runtime info whose host equals its hostRef. This is a
            // linear search for every model.
            for (HostMember.RuntimeInfo info : hostMemberRuntimeInfos) {
               if (dvsHostMemberModel.hostRef.equals(info.host)) {
                  hostMemberRuntimeInfo = info;
                  break;
               }
            }
            // The localized texts are compared, not the status names. getVdsState yields the
            // OutOfSync text when status is "outOfSync". A status with no mapped key yields null,
            // which never equals the text.
            if (hostMemberRuntimeInfo != null
                     && NetworkStringUtil
                              .getString("HostListItemData.DvsConnectionState.OutOfSync").equals(
                                       getVdsState(hostMemberRuntimeInfo))) {
               HostListItemData hostListItemData = getHostListItemData(dvsHostMemberModel);
               // getHostListItemData fills only host fields, so the state text and icon must be
               // set here.
               hostListItemData.vdsState = NetworkStringUtil
                        .getString("HostListItemData.DvsConnectionState.OutOfSync");
               hostListItemData.vdsStateIcon = vdsStateEnumToIconMap
                        .get(HostMember.HostComponentState.outOfSync.name());
               hostListItems.add(hostListItemData);
            }
         }
      }
      // sort the list items by {@link HostListItemData#hostName} in Ascending order
      Collections.sort(hostListItems, new Comparator<HostListItemData>() {
         @Override
         public int compare(HostListItemData item0, HostListItemData item1) {
            return ObjectUtil.compare(item0.hostName, item1.hostName);
         }
      });
      return hostListItems;
   }

   /**
    * The method appends vds state and icon
    */
   public void addVdsStateToItem(HostListItemData hostListItemData,
            HostMember.RuntimeInfo[] hostMemberRuntimeInfos) {
      HostMember.RuntimeInfo hostMemberRuntimeInfo = null;
      // If infos are null or no info matches the row's hostRef, the row is left unchanged.
      if (hostMemberRuntimeInfos != null) {
         for (HostMember.RuntimeInfo info : hostMemberRuntimeInfos) {
            if (hostListItemData.hostRef.equals(info.host)) {
               hostMemberRuntimeInfo = info;
               break;
            }
         }
         if (hostMemberRuntimeInfo != null) {
            // A status that has no mapping sets both vdsState and vdsStateIcon to null, which
            // replaces any values the row already had.
            hostListItemData.vdsState = getVdsState(hostMemberRuntimeInfo);
            hostListItemData.vdsStateIcon = getVdsStateIcon(hostMemberRuntimeInfo);
         }
      }
   }

   /**
    * Copies only host-level fields and the computed connection label. vdsState and vdsStateIcon
    * stay unset.
    */
   private HostListItemData getHostListItemData(DvsHostMemberModel dvsHostMemberModel) {
      HostListItemData hostListItemData = new HostListItemData();
      hostListItemData.hostName = dvsHostMemberModel.hostName;
      hostListItemData.clusterName = dvsHostMemberModel.clusterName;
      hostListItemData.connectionState = dvsHostMemberModel.hostConnectionState;
      hostListItemData.hostRef = dvsHostMemberModel.hostRef;
      hostListItemData.hostIconId = dvsHostMemberModel.primaryIconId;
      hostListItemData.connectionStateLabel = getConnectionStateLabel(dvsHostMemberModel);
      return hostListItemData;
   }

   /**
    * Standby power state takes precedence and hides both the connection and maintenance details.
    * Otherwise the connection text is used, or the noData text when the state is null. For a host
    * in maintenance, that text is then passed as the argument to the MaintenanceMode message.
    * Example: a host that is connected and in maintenance gets the MaintenanceMode message filled
    * with the Connected text.
    */
   private String getConnectionStateLabel(DvsHostMemberModel hostMemberInfo) {
      String connectionStateLabel = NetworkStringUtil.getString("HostListItemData.noData");
      if (HostSystem.PowerState.standBy.equals(hostMemberInfo.hostPowerState)) {
         connectionStateLabel = NetworkStringUtil.getString("HostListItemData.HostState.Standby");
      } else {
         if (hostMemberInfo.hostConnectionState != null) {
            connectionStateLabel = NetworkStringUtil
                     .getString(hostConnectionStateToMessageKeyMap.get(hostMemberInfo.hostConnectionState.name()));
         }
         if (hostMemberInfo.isHostInMaintenance) {
            connectionStateLabel = NetworkStringUtil.getString(
                     "HostListItemData.HostState.MaintenanceMode", connectionStateLabel);
         }
      }
      return connectionStateLabel;
   }

   /**
    * Returns null when the status has no message key, and callers treat that as "no known state".
    */
   private String getVdsState(HostMember.RuntimeInfo runtimeInfo) {
      String vdsState = null;
      String vdsStateMessageKey = vdsStateEnumToMessageKeyMap.get(runtimeInfo.status);
      if (vdsStateMessageKey != null) {
         vdsState = NetworkStringUtil.getString(vdsStateMessageKey);
      }
      return vdsState;
   }

   private String getVdsStateIcon(HostMember.RuntimeInfo hostMemberInfo) {
      // Returns null for any status not listed in the icon map.
      return vdsStateEnumToIconMap.get(hostMemberInfo.status);
   }

}

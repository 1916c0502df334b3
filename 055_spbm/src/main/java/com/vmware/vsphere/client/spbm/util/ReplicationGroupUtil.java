package com.vmware.vsphere.client.spbm.util;

import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.sms.storage.replication.ReplicationState;
import com.vmware.vim.binding.sms.storage.replication.SourceGroupInfo;
import com.vmware.vim.binding.sms.storage.replication.TargetGroupInfo;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vsphere.client.common.spbm.data.ReplicationGroupInfo;

public class ReplicationGroupUtil {

   /**
    * Device group id that marks the automatic replication group. Such groups are shown with a
    * localized label instead of an id.
    */
   private static final String AUTO_GROUP_ID = "ffffffff-ffff-ffff-ffff-ffffffffffff";

   /**
    * Private constructor. Do not allow instantiation of the class.
    */
   private ReplicationGroupUtil(){}

   /**
    * Given a ReplicationGroupInfo object, return the presentable name of a
    * replication group that will be shown in the UI.
    *
    * @param replicationGroupInfo A ReplicationGroupInfo instance.
    * @return The presentable name of the ReplicationGroupInfo instance.
    */
   public static String getReplicationGroupName(ReplicationGroupInfo replicationGroupInfo) {
      // Missing input yields an empty string rather than null, so the result can be displayed
      // directly.
      if ((replicationGroupInfo == null) || (replicationGroupInfo.groupInfo == null)) {
         return "";
      }

      GroupInfo groupInfo = replicationGroupInfo.groupInfo;

      if (groupInfo instanceof SourceGroupInfo) {
         // Source groups use their own name and never get a state prefix.
         return ((SourceGroupInfo)groupInfo).getName();
      } else if (groupInfo instanceof TargetGroupInfo) {
         TargetGroupInfo targetGroupInfo = (TargetGroupInfo)groupInfo;
         // Only INTEST and FAILEDOVER add a prefix. Any other state, or no state, leaves it empty.
         String state = "";
         if (targetGroupInfo.getState() != null) {
            if (ReplicationState.INTEST.toString().equals(targetGroupInfo.getState())) {
               // The format keeps literal parentheses and braces around the localized text; for
               // text "X" it yields "({X})".
               state = String.format(
                  "({%s})",
                  PbmUtil.getLocalizedString("spbmReplicationGroups.intestState"));
            } else if (ReplicationState.FAILEDOVER.toString().equals(targetGroupInfo.getState())) {
               state = String.format(
                  "({%s})",
                  PbmUtil.getLocalizedString("spbmReplicationGroups.failedoverState"));
            }
         }
         String groupName = "";
         if (targetGroupInfo.name != null && !targetGroupInfo.name.isEmpty()) {
            groupName = targetGroupInfo.name;
         } else {
            // A target group without a name falls back to the id-based name.
            groupName = getReplicationGroupNameFromId(replicationGroupInfo.id);
         }
         // There is no separator. State "({X})" and name "rg1" give "({X})rg1".
         return String.format("%s%s", state, groupName);
      }
      // Any other GroupInfo subtype is named by its id.
      return getReplicationGroupNameFromId(replicationGroupInfo.id);
   }

   /**
    * Given a ReplicationGroupId object, return the presentable name of a
    * replication group that will be shown in the UI.
    *
    * @param replicationGroupId A ReplicationGroupId instance.
    * @return The presentable name of the ReplicationGroupId instance.
    */
   private static String getReplicationGroupNameFromId(ReplicationGroupId replicationGroupId) {
      // The auto check comes before the field checks and needs only deviceGroupId.id to be set.
      if (replicationGroupId == null) {
         return "";
      } else if (isAutoReplicationGroup(replicationGroupId)) {
         return PbmUtil.getLocalizedString(
            "StorageLocatorControl.protectionGroup.auto");
      } else if ((replicationGroupId.deviceGroupId == null) ||
                 (replicationGroupId.deviceGroupId.id == null) ||
                 (replicationGroupId.faultDomainId == null) ||
                 (replicationGroupId.faultDomainId.id == null)) {
         return "";
      } else {
         // Device group "d1" and fault domain "f1" give "d1:f1".
         return String.format("%s:%s",
            replicationGroupId.deviceGroupId.id, replicationGroupId.faultDomainId.id);
      }
   }


   /**
    * Tests whether a given replication group id is the auto replication group
    *
    * @return <tt>true</tt> if this is the auto replication group.
    *         <tt>false</tt> otherwise.
    */
   private static boolean isAutoReplicationGroup(ReplicationGroupId replicationGroupId) {
      return ((replicationGroupId != null) &&
              (replicationGroupId.deviceGroupId != null) &&
              (AUTO_GROUP_ID.equals(replicationGroupId.deviceGroupId.id)));
   }

}

/*
 * Bundles a group's own data with the membership changes for one create or update request:
 * principals to add and principals to remove, split into users and groups. Unknown JSON properties
 * are ignored. With no inclusion annotation, the mapper's default decides whether null arrays are
 * written.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of group including the changed membership
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GroupCreateOrUpdateSpec {
   private GroupSpec group;
   /**
    * The arrays are stored and returned as the same reference, not copied, and stay null when the
    * JSON omits them.
    */
   private String[] newGroups;
   private String[] newUsers;
   private String[] removedUsers;
   private String[] removedGroups;

   public GroupSpec getGroup() {
      return group;
   }

   public void setGroup(GroupSpec group) {
      this.group = group;
   }

   public String[] getNewGroups() {
      return newGroups;
   }

   public void setNewGroups(String[] newGroups) {
      this.newGroups = newGroups;
   }

   public String[] getNewUsers() {
      return newUsers;
   }

   public void setNewUsers(String[] newUsers) {
      this.newUsers = newUsers;
   }

   public String[] getRemovedUsers() {
      return removedUsers;
   }

   public void setRemovedUsers(String[] removedUsers) {
      this.removedUsers = removedUsers;
   }

   public String[] getRemovedGroups() {
      return removedGroups;
   }

   public void setRemovedGroups(String[] removedGroups) {
      this.removedGroups = removedGroups;
   }
}

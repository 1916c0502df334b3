/*
 * Pairs the user and group arrays a search returned. Either array stays null when its JSON
 * property is absent, and the getters return the stored arrays, not copies.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of the users and groups a search found
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserOrGroupSearchResultSpec {
   private PersonUserSpec[] users;
   private GroupSpec[] groups;

   public PersonUserSpec[] getUsers() {
      return users;
   }

   public void setUsers(PersonUserSpec[] users) {
      this.users = users;
   }

   public GroupSpec[] getGroups() {
      return groups;
   }

   public void setGroups(GroupSpec[] groups) {
      this.groups = groups;
   }
}

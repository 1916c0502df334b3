/*
 * Holds an array of names to filter groups by, with an empty default constructor.
 */
package com.vmware.vsphere.client.cluster.groups;

public class GroupsFilterByNameSpec {

   public String[] names;

   public GroupsFilterByNameSpec() {
      // Default constructor
   }
}

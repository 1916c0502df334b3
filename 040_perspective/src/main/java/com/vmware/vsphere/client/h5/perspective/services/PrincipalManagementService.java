package com.vmware.vsphere.client.h5.perspective.services;

/**
 * A service which allows managing principals.
 */
public interface PrincipalManagementService {

   /**
    * Return an array of assignees. The array would include the current assignee and all of its nested parent groups.
    * If no such assignee exists in the SSO store, then the assignee itself would be returned as it may actually be
    * a group.
    * Nested parent groups of a user are all the groups it belongs to, plus all their parent groups up to the deepest
    * parent.
    * The order of the assignees in the array is not guaranteed to be set in any particular order.
    */
   String[] findNestedParentGroups(String assignee);
}

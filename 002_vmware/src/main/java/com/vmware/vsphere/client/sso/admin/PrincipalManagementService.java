package com.vmware.vsphere.client.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.GroupDetails;
import com.vmware.vim.binding.sso.admin.PersonDetails;
import com.vmware.vim.binding.sso.admin.PersonUser;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService.SearchResult;
import com.vmware.vise.core.model.service;
import com.vmware.vsphere.client.sso.admin.model.ApplicationUser;

@service
public interface PrincipalManagementService {
   /**
    * Creating and editing another user is scoped to a named domain.
    */
   public void createUser(String domain,
                          PersonDetails details,
                          String password) throws Exception;
   public void editUser(String domain,
                        String userId,
                        PersonDetails details,
                        String password) throws Exception;
   /**
    * Acts on the current user, so no domain or user id is passed.
    */
   public void editUserOwnDetails(PersonDetails details,
                                  String password) throws Exception;
   /**
    * Acts on the current user (userName): a new password replaces the old one, which is checked.
    */
   public void editUserOwnDetails(PersonDetails details, String newPassword, String userName,
                                  String oldPassword) throws Exception;
   public void setUserPassword(String userId,
                               String password) throws Exception;
   void createGroup(String domain, GroupDetails group) throws Exception;
   void updateGroup(String domain, GroupDetails group) throws Exception;
   /**
    * Many members can be added to many groups in one call. removeFromGroup names a single group by
    * string instead.
    */
   void addToGroup(PrincipalId[] memberIds,
                   PrincipalId[] groupIds,
                   String domain) throws Exception;
   void removeFromGroup(PrincipalId[] memberIds,
                        String groupName) throws Exception;
   void deletePrincipal(PrincipalId principalId) throws Exception;

   /**
    * The finders return arrays of principals scoped to the given domain.
    */
   PersonUser[] findUsers(String domain,
                          String name) throws Exception;
   PersonUser[] findDisabledUsers(String domain) throws Exception;
   PersonUser[] findLockedUsers(String domain) throws Exception;
   PersonUser[] findUsersInGroup(PrincipalId groupId,
                                 String domain) throws Exception;
   ApplicationUser[] findSolutionUsers(String domain) throws Exception;
   Group[] findGroups(String domain,
                      String name) throws Exception;
   Group[] findGroupsInGroup(PrincipalId groupId,
                             String domain) throws Exception;

   /**
    * Passing false for enable disables the user. Both calls report their outcome as a boolean.
    */
   boolean enableUser(PrincipalId userId, boolean enable) throws Exception;
   boolean unlockUser(PrincipalId userId) throws Exception;

   /**
    * Checks if the current user can modify their
    * password.
    *
    * @return Whether the user can modify their password.
    */
   boolean changePasswordAllowed() throws Exception;

   /**
    * Modifies current user's password.
    *
    * @param currentPassword The current password
    * @param newPassword The new password
    */
   void changePassword(String currentPassword,
                       String newPassword) throws Exception;

   /**
    * Retrieves the number of days until the current user's
    * password expires.
    *
    * @return The number of days until the user's
    *         password expires.
    */
   int getSelfPasswordExpiration() throws Exception;

   /**
    * Users, groups and solution users of a domain (the system domain when none is given) that
    * match the criteria.
    */
   SearchResult find(String domain, String criteria) throws Exception;

   /**
    * @param userName "name@domain", or a name of the system domain
    * @return the user of that name, or null
    */
   PersonUser findUserAccount(String userName) throws Exception;

   /**
    * @param groupName "name@domain", or a name of the system domain
    * @return the group of that name, or null
    */
   Group findGroupAccount(String groupName) throws Exception;
}

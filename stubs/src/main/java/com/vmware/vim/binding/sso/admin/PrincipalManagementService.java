// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PrincipalManagementService extends ManagedObject {
   void createLocalPersonUser(String userName, PersonDetails details, String password);
   void updateLocalPersonUserDetails(String userName, PersonDetails details);
   void updateSelfLocalPersonUserDetails(PersonDetails details);
   void resetLocalPersonUserPassword(String userName, String newPassword);
   void resetSelfLocalPersonUserPassword(String newPassword);
   void resetLocalUserPassword(String userName, String currentPassword, String newPassword);
   int getDaysRemainingUntilSelfPasswordExpiration();
   void createLocalGroup(String groupName, GroupDetails details);
   void updateLocalGroupDetails(String groupName, GroupDetails details);
   void deleteLocalPrincipal(String principalName);
   boolean[] addUsersToLocalGroup(PrincipalId[] userIds, String groupName);
   boolean[] addGroupsToLocalGroup(PrincipalId[] groupIds, String groupName);
   void removePrincipalsFromLocalGroup(PrincipalId[] principalIds, String groupName);
   boolean enableUserAccount(PrincipalId userId);
   boolean disableUserAccount(PrincipalId userId);
   boolean unlockUserAccount(PrincipalId userId);
}

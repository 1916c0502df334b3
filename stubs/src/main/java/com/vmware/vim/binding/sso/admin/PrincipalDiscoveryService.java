// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PrincipalDiscoveryService extends ManagedObject {
   PersonUser findSelfPersonUser();
   Group[] findNestedParentGroups(PrincipalId principalId);
   PrincipalDiscoveryService.SearchResult find(PrincipalDiscoveryService.SearchCriteria criteria, int limit);
   PersonUser[] findPersonUsers(PrincipalDiscoveryService.SearchCriteria criteria, int limit);
   Group[] findGroups(PrincipalDiscoveryService.SearchCriteria criteria, int limit);
   SolutionUser[] findSolutionUsers(String searchString, int limit);
   Group[] findGroupsInGroup(PrincipalId groupId, String searchString, int limit);
   PersonUser[] findPersonUsersInGroup(PrincipalId groupId, String searchString, int limit);
   PersonUser[] findDisabledPersonUsers(String domainName, int limit);
   PersonUser[] findLockedUsers(String domainName, int limit);
   public static class SearchCriteria extends DataObject {
      public String searchString;
      public String domain;
   }
   public static class SearchResult extends DataObject {
      public PersonUser[] personUsers;
      public SolutionUser[] solutionUsers;
      public Group[] groups;
   }
}

/*
 * Serves three data properties for the SSO user directory: the list of identity-source domains,
 * the names of system domains, and the users or groups that match a search. Each method asks the
 * SsoServiceManager for a solution admin service bound to the given session token. It then wraps
 * that service in a new IdentitySourceDomainManagementService or PrincipalManagementServiceImpl
 * for that one call, so no backend state is kept between calls. Search hits are flattened into
 * UserSearchResult objects, which the mutation provider reads back through the vsphere:userGroups
 * property to validate a principal.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.PersonUser;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.SolutionUser;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.users.DomainSearchResult;
import com.vmware.vise.vim.users.UserDirectorySpec;
import com.vmware.vsphere.client.sso.admin.model.DomainSpec;
import com.vmware.vsphere.client.sso.admin.model.ExternalDomainSpec;
import com.vmware.vsphere.client.sso.admin.model.LocalOSDomainSpec;
import com.vmware.vsphere.client.sso.admin.model.NativeAdDomainSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide a list of domains for SSO user directory.<br>
 */
public class SsoUserDirectoryPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory
            .getLog(SsoUserDirectoryPropertyProvider.class);

   /**
    * Source of per-session solution admin services, set once by the constructor.
    */
   private SsoServiceManager _ssoMgr = null;

   /**
    * Constructor
    * @param sm - service manager
    */
   public SsoUserDirectoryPropertyProvider(SsoServiceManager sm) {
      _ssoMgr = sm;
   }

   @ModelMetadata(type = "*", property = "vsphere:domainList")
   public DomainSearchResult[] getDomainList(Object sessionToken) throws Exception {
      SsoAdminService solutionAdminService = _ssoMgr
            .getSolutionAdminService(sessionToken);

      IdentitySourceDomainManagementService domainMgmtService = new IdentitySourceDomainManagementService(
            solutionAdminService);
      List<DomainSpec> domains = domainMgmtService.getDomains();
      List<DomainSearchResult> properties = new ArrayList<DomainSearchResult>();
      // Classifies each domain by its spec subclass. External and native Active Directory sources
      // are non-system, the local OS source is marked local, and any other kind is treated as
      // system.
      for (DomainSpec domain : domains) {
         DomainSearchResult property = new DomainSearchResult(domain.domainName);
         if (domain instanceof ExternalDomainSpec
               || domain instanceof NativeAdDomainSpec) {
            property.isSystem = false;
         } else if (domain instanceof LocalOSDomainSpec) {
            // Only isLocal is set here; isSystem keeps whatever default DomainSearchResult gives
            // it.
            property.isLocal = true;
         } else {
            property.isSystem = true;
         }
         properties.add(property);
      }
      _logger.debug("getDomainList found " + properties.size() + " domains.");
      return ArrayUtil.toArray(properties, DomainSearchResult.class);
   }

   @ModelMetadata(type = "*", property = "vsphere:systemDomainList")
   public String[] getSystemDomainsList(Object sessionToken) throws Exception {

      SsoAdminService solutionAdminService = _ssoMgr
               .getSolutionAdminService(sessionToken);

      IdentitySourceDomainManagementService domainMgmtService = new IdentitySourceDomainManagementService(
            solutionAdminService);

      Set<String> domains = domainMgmtService.getSystemDomains();

      // The array order follows the iteration order of the returned set.
      return domains.toArray(new String[domains.size()]);
   }


   @ModelMetadata(type = "*", property = "vsphere:userGroups")
   public UserSearchResult[] getUserGroups(Object sessionToken, UserDirectorySpec userDirectory) throws Exception {
      // Replaces a null search string with an empty one in the caller's spec, so both the backend
      // find and the later exact-match comparison get a non-null string.
      if (userDirectory.searchString == null) {
         userDirectory.searchString = "";
      }

      ArrayList<UserSearchResult> result = new ArrayList<UserSearchResult>();
      SsoAdminService adminService = _ssoMgr.getSolutionAdminService(sessionToken);
      PrincipalDiscoveryService.SearchResult ssoWSSearchResult =
         new PrincipalManagementServiceImpl(adminService).find(
            userDirectory.domain, userDirectory.searchString);

      // Person and solution users are added only when findUsers is set, and groups only when
      // findGroups is set; with both flags clear the result is empty.
      if (userDirectory.findUsers) {
         for (PersonUser ssoUser
               : ArrayUtil.toSafe(ssoWSSearchResult.personUsers, PersonUser.class)) {
            UserSearchResult localUser = new UserSearchResult();
            // Only the name part of the principal id is kept; its domain is dropped.
            localUser.principal = ssoUser.id.name;
            localUser.group = false;
            String formattedFullName =
                  getFullName(ssoUser.details.firstName, ssoUser.details.lastName);
            localUser.fullName = formattedFullName;
            result.add(localUser);
         }

         for (SolutionUser ssoUser
               : ArrayUtil.toSafe(ssoWSSearchResult.solutionUsers, SolutionUser.class)) {
            UserSearchResult localUser = new UserSearchResult();
            localUser.principal = ssoUser.id.name;
            localUser.group = false;
            // The solution user does not have full name attribute.
            localUser.fullName = ssoUser.details.description;
            result.add(localUser);
         }
      }

      if (userDirectory.findGroups) {
         for (Group group : ArrayUtil.toSafe(ssoWSSearchResult.groups, Group.class)) {
            UserSearchResult localGroup = new UserSearchResult();
            localGroup.principal = group.id.name;
            localGroup.group = true;
            // The group does not have full name attribute.
            localGroup.fullName = group.details.description;
            result.add(localGroup);
         }
      }

      // Exact match keeps only the entries whose principal equals the search string, ignoring
      // case: search ALICE keeps principal alice but drops alice2.
      if (userDirectory.exactMatch) {
         result = filterByPrincipal(result, userDirectory.searchString);
      }

      return ArrayUtil.toArray(result, UserSearchResult.class);
   }

   /**
    * The SSO search APIs will return a list of users/groups that match the
    * search string. For exact match only keep only the search result that
    * matches exactly the search string.
    */
   private ArrayList<UserSearchResult> filterByPrincipal(
         ArrayList<UserSearchResult> searchResults, String filter) {
      ArrayList<UserSearchResult> exactMatches = new ArrayList<UserSearchResult>();
      // The kept results stay in the same order as the input list.
      for (UserSearchResult res : searchResults) {
         if (filter.equalsIgnoreCase(res.principal)) {
            exactMatches.add(res);
         }
      }

      return exactMatches;
   }

   /**
    * Joins the non-empty parts with one space: Ann and Lee give Ann Lee, Lee alone gives Lee, and
    * two null or empty parts give an empty string.
    */
   private String getFullName(String firstName, String lastName) {
      String formattedFullName = "";
      if (!StringUtil.isNullOrEmpty(firstName)) {
         formattedFullName += firstName;
      }
      if (!StringUtil.isNullOrEmpty(lastName)) {
         formattedFullName += formattedFullName.length() > 0  ? " " + lastName : lastName;
      }
      return formattedFullName;
   }
}

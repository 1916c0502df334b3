package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.PersonUser;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vsphere.client.sso.admin.SsoException;
import com.vmware.vsphere.client.sso.admin.model.ApplicationUser;
import com.vmware.vsphere.client.sso.admin.model.FindDomainDataSpec;

import java.net.URI;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The implementation of the property provider for queries of type sso:PrincipalManager
 *
 */
public class PrincipalManagerPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory
         .getLog(PrincipalManagerPropertyProvider.class);

   private final PrincipalManagementServiceImpl _principalManagementService;

   /**
    * Only the principal management service is kept.
    */
   public PrincipalManagerPropertyProvider(
         SsoService ssoService, PrincipalManagementServiceImpl _principalManagementService) {
      _logger.debug("instantiated");
      this._principalManagementService = _principalManagementService;
   }

   /**
    * Retrieves the SSO groups of the current user.
    *
    * @param targetObjectUri
    *           The URI of the target object
    * @param sourcePropertyValue
    *           The value from source object
    * @return The group names, or an empty array if there are none
    * @throws SsoException
    */
   @ModelMetadata(type = "sso:PrincipalManager", property = "userSsoGroups")
   public String[] getUserSsoGroups(URI targetObjectUri,
         PrincipalId sourcePropertyValue) throws SsoException {

      Set<String> groups = SsoUtil.getGroups();
      // A null or empty group set gives an empty array, never null.
      if (groups != null && groups.size() != 0) {
         return groups.toArray(new String[groups.size()]);
      }

      return new String[0];
   }

   /**
    * Retrieves users from the local SSO system
    *
    * @param sourcePropertyValue
    *           The value from source object
    * @param spec
    *           The specification to find
    * @return The result object
    * @throws SsoException
    */
   @ModelMetadata(type = "sso:PrincipalManager", property = "vsphere:domainUsers")
   public PersonUser[] getLocalSsoUsers(Object sourcePropertyValue,
         FindDomainDataSpec spec) throws SsoException {
      try {
         // The domain is passed as given, so an empty domain returns at most the current user. Any
         // failure, including a null spec, is wrapped in SsoException.
         return _principalManagementService.findUsers(spec.domainName,
               spec.criteria);
      } catch (Exception e) {
         _logger.error("Error while extracting local SSO users with spec :\n"
               + ObjectUtil.prettyPrint(spec), e);
         throw new SsoException("Error while extracting local SSO users", e);
      }
   }

   @ModelMetadata(type = "sso:PrincipalManager", property = "vsphere:selfPasswordExpiration")
   public int getSelfPasswordExpiration(Object sourcePropertyValue) {
      try {
         // Failures are logged and reported as -1 instead of thrown, so the property query itself
         // still succeeds.
         return _principalManagementService.getSelfPasswordExpiration();
      } catch (Exception e) {
         _logger.error("Not able to password expiration info for current user",
               e);
      }
      return -1;
   }

   /**
    * Retrieves solution users from the SSO server
    *
    * @param sourcePropertyValue
    *           The value from source object
    * @return The result object
    * @throws SsoException
    */
   @ModelMetadata(type = "sso:PrincipalManager", property = "solutionUsers")
   public ApplicationUser[] getSolutionUsers(Object sourcePropertyValue)
         throws SsoException {
      try {
         // Find solution users with an empty string as a filter criteria
         return _principalManagementService.findSolutionUsers("");
      } catch (Exception e) {
         _logger.error("Error while finding solution users", e);
         throw new SsoException("Error while finding solution users", e);
      }
   }

   /**
    * Retrieves local SSO groups.
    *
    * @param sourcePropertyValue
    *           The value from source object
    * @param spec
    *           The specification to find
    * @return The result object
    * @throws Exception
    */
   @ModelMetadata(type = "sso:PrincipalManager", property = "vsphere:localSSOGroups")
   public Group[] getLocalSSOGroups(Object sourcePropertyValue,
         FindDomainDataSpec spec) throws Exception {
      // A null spec or null fields become empty strings. findGroups then resolves an empty domain
      // to the system domain. Exceptions are not wrapped here.
      String domainName = "";
      String searchCriteria = "";
      if (spec != null) {
         if (spec.domainName != null) {
            domainName = spec.domainName;
         }
         if (spec.criteria != null) {
            searchCriteria = spec.criteria;
         }
      }
      return _principalManagementService.findGroups(domainName,
            searchCriteria);
   }

   /**
    * Retrieves groups in group.
    *
    * @param sourcePropertyValue
    *           The value from source object
    * @param parentGroup
    *           The group to search in
    * @param searchCriteria
    *           The search criteria, null is treated as empty
    * @return The result object
    * @throws Exception
    */
   @ModelMetadata(type = "sso:PrincipalManager", property = "vsphere:GroupsInGroup")
   public Group[] getGroupsInGroup(Object sourcePropertyValue,
         PrincipalId parentGroup, String searchCriteria) throws Exception {
      searchCriteria = searchCriteria == null ? "" : searchCriteria;
      return _principalManagementService.findGroupsInGroup(
            parentGroup, searchCriteria);
   }

   /**
    * Retrieves users in group.
    *
    * @param sourcePropertyValue
    *           The value from source object
    * @param parentGroup
    *           The group to search in
    * @param searchCriteria
    *           The search criteria, null is treated as empty
    * @return The result object
    * @throws Exception
    */
   @ModelMetadata(type = "sso:PrincipalManager", property = "vsphere:UsersInGroup")
   public PersonUser[] getUsersInGroup(Object sourcePropertyValue,
         PrincipalId parentGroup, String searchCriteria) throws Exception {
      searchCriteria = searchCriteria == null ? "" : searchCriteria;
      return _principalManagementService.findUsersInGroup(
            parentGroup, searchCriteria);
   }
}

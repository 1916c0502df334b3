/*
 * Wraps the SSO admin principal-management and principal-discovery services for the current HTTP
 * session. Most public methods fetch the admin service through
 * getAdminService(SessionUtil.getHttpSession()) and forward the call. On failure they log the
 * exception and rethrow it after passing it through transformBackendException; addToGroup instead
 * rethrows the exception unchanged. Searches that take a limit are capped at USER_COUNT_LIMIT. A
 * missing domain is usually filled from the system domain name, which getSystemDomainName fetches
 * once and caches in _systemDomainName. findUserAccount and findGroupAccount filter search hits to
 * an exact name, and findUsers falls back to the caller's own account when it has no domain or the
 * search is refused.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.GroupDetails;
import com.vmware.vim.binding.sso.admin.PersonDetails;
import com.vmware.vim.binding.sso.admin.PersonUser;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService.SearchCriteria;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService.SearchResult;
import com.vmware.vim.binding.sso.admin.SolutionUser;
import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vim.binding.sso.fault.InvalidPrincipalFault;
import com.vmware.vim.binding.sso.fault.NoPermission;
import com.vmware.vim.binding.sso.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.sso.admin.PrincipalManagementService;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;
import com.vmware.vsphere.client.sso.admin.model.ApplicationUser;
import com.vmware.vsphere.client.sso.admin.util.SsoAdminUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrincipalManagementServiceImpl extends AdminServiceBase implements PrincipalManagementService {

   private static final Log _logger = LogFactory.getLog(PrincipalManagementServiceImpl.class);

   /**
    * Result cap passed to every discovery call here that takes a limit. Because of this cap, the
    * exact-name filters in findUserAccount and findGroupAccount only see the first 200 hits, so
    * they can miss an account that sorts beyond them.
    */
   private static final int USER_COUNT_LIMIT = 200;

   /**
    * System domain name shared by all requests served by this instance; it is filled lazily by
    * getSystemDomainName.
    */
   private String _systemDomainName;

   public PrincipalManagementServiceImpl(SsoService ssoService,
         BackendExceptionTransformer backendExceptionTransformer) {
      super(ssoService, backendExceptionTransformer);
   }

   public PrincipalManagementServiceImpl(SsoService ssoService,  Boolean isGroupService,
         BackendExceptionTransformer backendExceptionTransformer) {
      super(ssoService, isGroupService, backendExceptionTransformer);
   }

   public PrincipalManagementServiceImpl(SsoAdminService ssoAdminService) {
      super(ssoAdminService);
   }

   /**
    * Synchronized so that only one thread at a time checks and fills the cache. Only a non-empty
    * name stays cached: if the backend returns null or "", the next call asks again. The fetch
    * uses the HTTP session of whichever request first gets here.
    */
   private synchronized String getSystemDomainName() throws SsoServiceException {
      if(StringUtil.isNullOrEmpty(_systemDomainName)){
         String domainName = getAdminService(SessionUtil.getHttpSession()).
            getIdentitySourceManagementService().getSystemDomainName();
         _systemDomainName = domainName;
      }
      return _systemDomainName;
   }

   /**
    * Users and groups are added in two separate backend calls, and either array may be null or
    * empty, in which case that call is skipped. The backend answers with one boolean per
    * principal. Any false makes the method throw InvalidArgument, but only after both calls have
    * run, so additions that succeeded stay in place.
    */
   @Override
   public void addToGroup(PrincipalId[] principals, PrincipalId[] groups,
         String inGroupDomain) throws Exception {
      boolean[] addGroupsRes = new boolean[0];
      boolean[] addUsersRes = new boolean[0];
      boolean hadInvalidArg = false;
      try {
         HttpSession session = SessionUtil.getHttpSession();
         if (!ArrayUtil.isNullOrEmpty(principals)) {
            addUsersRes =
                  getAdminService(session).getPrincipalManagementService()
                        .addUsersToLocalGroup(principals, inGroupDomain);
         }
         if (!ArrayUtil.isNullOrEmpty(groups)) {
            addGroupsRes =
                  getAdminService(session).getPrincipalManagementService()
                        .addGroupsToLocalGroup(groups, inGroupDomain);
         }
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.addToGroup", ex);
         throw ex;
      }
      // Example: if addUsersRes is {true, false}, !false sets hadInvalidArg to true, so
      // InvalidArgument is thrown even though the first user was added.
      for (boolean res : addGroupsRes) {
         hadInvalidArg |= !res;
      }
      for (boolean res : addUsersRes) {
         hadInvalidArg |= !res;
      }
      if (hadInvalidArg) {
         throw new InvalidArgument();
      }
   }

   @Override
   public void createGroup(String groupName, GroupDetails groupDetails)
         throws Exception {
      try {
         getAdminService(SessionUtil.getHttpSession())
               .getPrincipalManagementService().createLocalGroup(groupName,
                     groupDetails);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.createGroup", ex);
         throw transformBackendException(ex);
      }
   }

   @Override
   public void updateGroup(String groupName, GroupDetails groupDetails)
         throws Exception {
      try {
         getAdminService(SessionUtil.getHttpSession())
               .getPrincipalManagementService().updateLocalGroupDetails(
                     groupName, groupDetails);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.updateGroup", ex);
         throw transformBackendException(ex);
      }
   }

   @Override
   public void createUser(String userName, PersonDetails personDetails,
         String password) throws Exception {
      try {
         getAdminService(SessionUtil.getHttpSession())
               .getPrincipalManagementService().createLocalPersonUser(userName,
                     personDetails, password);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.createUser", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Only principal.name is sent to the backend, so the domain in the PrincipalId plays no part in
    * which principal is deleted.
    */
   @Override
   public void deletePrincipal(PrincipalId principal) throws Exception {
      try {
         getAdminService(SessionUtil.getHttpSession())
               .getPrincipalManagementService().deleteLocalPrincipal(
                     principal.name);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.deletePrincipal", ex);
         throw transformBackendException(ex);
      }
   }

   @Override
   public void editUser(String domainName, String userName,
         PersonDetails personDetails, String password) throws Exception {
      try {
         HttpSession session = SessionUtil.getHttpSession();
         PrincipalId user = null;

         // The details update runs first, so if it throws, the password reset below is skipped.
         if (personDetails != null) {
            getAdminService(session).getPrincipalManagementService()
                  .updateLocalPersonUserDetails(
                        userName, personDetails);
         } else {
            domainName = StringUtil.isNullOrEmpty(domainName)
                  ? getSystemDomainName() : domainName;
            user = new PrincipalId(userName, domainName);
         }

         // A null or empty password means the password is left unchanged; a non-empty one is reset
         // without checking the old password.
         if (!StringUtil.isNullOrEmpty(password)) {
            getAdminService(session)
                  .getPrincipalManagementService()
                  .resetLocalPersonUserPassword(userName, password);
         }
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.editUser", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Updates the caller's own details and, when a password is given, resets the caller's own
    * password without asking for the old one.
    */
   @Override
   public void editUserOwnDetails(PersonDetails personDetails, String password) throws Exception {
      try {
         HttpSession session = SessionUtil.getHttpSession();
         getAdminService(session)
            .getPrincipalManagementService()
            .updateSelfLocalPersonUserDetails(personDetails);

         if (!StringUtil.isNullOrEmpty(password)) {
            getAdminService(session)
               .getPrincipalManagementService()
               .resetSelfLocalPersonUserPassword(password);
         }
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.editSelfUser", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Same as the two-argument form, except that the password change goes through
    * resetLocalUserPassword with the supplied user name and old password.
    */
   @Override
   public void editUserOwnDetails(PersonDetails personDetails, String newPassword,
         String userName, String oldPassword) throws Exception {
      try {
         HttpSession session = SessionUtil.getHttpSession();
         getAdminService(session)
            .getPrincipalManagementService()
            .updateSelfLocalPersonUserDetails(personDetails);

         if (!StringUtil.isNullOrEmpty(newPassword)) {
            getAdminService(session)
               .getPrincipalManagementService()
               .resetLocalUserPassword(userName, oldPassword, newPassword);
         }
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.editSelfUser", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Searches the user's domain (the system domain when the name has none) for the name and keeps
    * the user whose name is that name, ignoring case.
    */
   @Override
   public PersonUser findUserAccount(String userName) throws Exception {
      // Built outside the try, so IllegalArgumentException and SsoServiceException from
      // accountCriteria reach the caller without being logged or transformed.
      SearchCriteria searchCriteria = accountCriteria(userName);
      try {
         PersonUser[] users = getAdminService(SessionUtil.getHttpSession())
               .getPrincipalDiscoveryService().findPersonUsers(searchCriteria, USER_COUNT_LIMIT);
         // The backend search can return partial matches. For example, a search for "bob" may also
         // return "bobby", and isAccount keeps only the first hit whose name equals "bob" ignoring
         // case. The method returns null when there is no such hit.
         if (users != null) {
            for (PersonUser user : users) {
               if (isAccount(user.id, searchCriteria)) {
                  return user;
               }
            }
         }
         return null;
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.findUserAccount", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Like findUserAccount, for groups.
    */
   @Override
   public Group findGroupAccount(String groupName) throws Exception {
      SearchCriteria searchCriteria = accountCriteria(groupName);
      try {
         Group[] groups = getAdminService(SessionUtil.getHttpSession())
               .getPrincipalDiscoveryService().findGroups(searchCriteria, USER_COUNT_LIMIT);
         if (groups != null) {
            for (Group group : groups) {
               if (isAccount(group.id, searchCriteria)) {
                  return group;
               }
            }
         }
         return null;
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.findGroupAccount", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * The criteria of an account "name@domain" (or "domain\name", or a name of the system domain).
    */
   private SearchCriteria accountCriteria(String accountName) throws SsoServiceException {
      // A null or empty name is rejected before any backend call is made.
      if (StringUtil.isNullOrEmpty(accountName)) {
         throw new IllegalArgumentException("accountName");
      }
      SearchCriteria searchCriteria = new SearchCriteria();
      // SsoUtil splits the account into its name and domain. When it finds no domain, the system
      // domain is used, so a bare "alice" is looked up in the system domain.
      searchCriteria.searchString = SsoUtil.getUserName(accountName);
      String domain = SsoUtil.getDomainName(accountName);
      searchCriteria.domain = domain != null ? domain : getSystemDomainName();
      return searchCriteria;
   }

   /**
    * Names compare ignoring case. A hit whose domain is null is accepted for any requested domain.
    */
   private static boolean isAccount(PrincipalId id, SearchCriteria searchCriteria) {
      return id != null && searchCriteria.searchString.equalsIgnoreCase(id.name)
            && (id.domain == null || id.domain.equalsIgnoreCase(searchCriteria.domain));
   }

   /**
    * An empty or null domainName falls back to the system domain; criteria is passed through as
    * given.
    */
   @Override
   public Group[] findGroups(String domainName, String criteria)
         throws Exception {
      try {
         HttpSession session = SessionUtil.getHttpSession();
         SearchCriteria searchCriteria = new SearchCriteria();
         if (StringUtil.isNullOrEmpty(domainName)) {
            searchCriteria.domain = getSystemDomainName();
         } else {
            searchCriteria.domain = domainName;
         }
         searchCriteria.searchString = criteria;
         return getAdminService(session).getPrincipalDiscoveryService()
               .findGroups(searchCriteria, USER_COUNT_LIMIT);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.findGroups", ex);
         throw transformBackendException(ex);
      }
   }

   @Override
   public Group[] findGroupsInGroup(PrincipalId principal, String criteria)
         throws Exception {
      try {
         return getAdminService(SessionUtil.getHttpSession())
               .getPrincipalDiscoveryService().findGroupsInGroup(principal,
                     criteria, USER_COUNT_LIMIT);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.findGroupsInGroup", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Each SolutionUser is converted with SsoAdminUtil.toApplicationUser. A null or empty backend
    * result gives an empty array, never null.
    */
   @Override
   public ApplicationUser[] findSolutionUsers(String criteria) throws Exception {
      try {
         SolutionUser[] solutionUsers = getAdminService(SessionUtil.getHttpSession())
               .getPrincipalDiscoveryService().findSolutionUsers(criteria, USER_COUNT_LIMIT);
         if(ArrayUtil.isNullOrEmpty(solutionUsers)) {
            return new ApplicationUser[0];
         }
         List<ApplicationUser> result = new ArrayList<ApplicationUser>(solutionUsers.length);
         for (SolutionUser solutionUser : solutionUsers) {
            result.add(SsoAdminUtil.toApplicationUser(solutionUser));
         }
         return ArrayUtil.toArray(result, ApplicationUser.class);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.findSolutionUsers", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Uses the same domain defaulting as findGroups and returns the backend's combined
    * SearchResult.
    */
   @Override
   public SearchResult find(String domainName, String criteria) throws Exception {
      try {
         HttpSession session = SessionUtil.getHttpSession();
         SearchCriteria searchCriteria = new SearchCriteria();
         if (StringUtil.isNullOrEmpty(domainName)) {
            searchCriteria.domain = getSystemDomainName();
         } else {
            searchCriteria.domain = domainName;
         }
         searchCriteria.searchString = criteria;
         return getAdminService(session).getPrincipalDiscoveryService()
               .find(searchCriteria, USER_COUNT_LIMIT);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.find", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Unlike findGroups and find, the domain is not defaulted here: an empty domain makes
    * findPersonUsersInternal search only the caller's own account.
    */
   @Override
   public PersonUser[] findUsers(String domainName, String criteria) throws Exception {
      try {
         SearchCriteria searchCriteria = new SearchCriteria();
         searchCriteria.domain = domainName;
         searchCriteria.searchString = criteria;
         return findPersonUsersInternal(searchCriteria);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.findUsers", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Returns an empty array rather than null when nothing matches, on either the self path or the
    * domain path.
    */
   private PersonUser[] findPersonUsersInternal(SearchCriteria searchCriteria)
       throws NotAuthenticated, InvalidCredentials, SsoServiceException,
             InvalidPrincipalFault {
      HttpSession session = SessionUtil.getHttpSession();
      PrincipalDiscoveryService principalDiscoveryService =
            getAdminService(session).getPrincipalDiscoveryService();
      PersonUser[] result = new PersonUser[0];
      // With no domain there is no directory search at all: the caller's own account is returned
      // if isMatching accepts it.
      if( StringUtil.isNullOrEmpty(searchCriteria.domain)) {
         PersonUser selfUser = principalDiscoveryService.findSelfPersonUser();
         if (isMatching(selfUser, searchCriteria)) {
            result = new PersonUser[] { selfUser };
         }
      } else {
         try{
            result = getAdminService(session)
                  .getPrincipalDiscoveryService().findPersonUsers(searchCriteria, USER_COUNT_LIMIT);
         }catch(NoPermission ex){
             PersonUser selfUser = principalDiscoveryService.findSelfPersonUser();
             if (isMatching(selfUser, searchCriteria)) {
                result = new PersonUser[] { selfUser };
             }
         }
      }
      return result;
   }

   /**
    * If a domain is set, it must equal the user's domain ignoring case. After that, an empty
    * search string matches anyone. Otherwise the lower-cased search must occur in the user name,
    * first name, last name or alias name. Example: "Ann" matches the user "joanna" through its
    * name.
    */
   private boolean isMatching(PersonUser personUser, SearchCriteria searchCriteria) {
      if (!StringUtil.isNullOrEmpty(searchCriteria.domain)) {
         if (!searchCriteria.domain.equalsIgnoreCase(personUser.id.domain)) {
            return false;
         }
      }
      if (StringUtil.isNullOrEmpty(searchCriteria.searchString)) {
         return true;
      }

      String search = searchCriteria.searchString.toLowerCase();
      if (!StringUtil.isNullOrEmpty(personUser.id.name) && personUser.id.name
            .toLowerCase().indexOf(search) > -1) {
         return true;
      }
      if(!StringUtil.isNullOrEmpty(personUser.details.firstName) &&
            personUser.details.firstName.toLowerCase().indexOf(search) > -1) {
         return true;
      }
      if(!StringUtil.isNullOrEmpty(personUser.details.lastName) &&
            personUser.details.lastName.toLowerCase().indexOf(search) > -1) {
         return true;
      }
      if(personUser.alias!=null && !StringUtil.isNullOrEmpty(personUser.alias.name) &&
            personUser.alias.name.toLowerCase().indexOf(search) > -1) {
         return true;
      }

      return false;
   }


   /**
    * domainName is passed to the backend as given, with no system-domain default; findLockedUsers
    * below does the same.
    */
   @Override
   public PersonUser[] findDisabledUsers(String domainName) throws Exception {
      try {
         return getAdminService(SessionUtil.getHttpSession())
               .getPrincipalDiscoveryService().findDisabledPersonUsers(domainName,
                     USER_COUNT_LIMIT);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.findDisabledUsers", ex);
         throw transformBackendException(ex);
      }
   }

   @Override
   public PersonUser[] findLockedUsers(String domainName) throws Exception {
      try {
         return getAdminService(SessionUtil.getHttpSession())
               .getPrincipalDiscoveryService().findLockedUsers(domainName,
                     USER_COUNT_LIMIT);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.findLockedUsers", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Returns members of the group that match criteria, up to USER_COUNT_LIMIT.
    */
   @Override
   public PersonUser[] findUsersInGroup(PrincipalId principal, String criteria)
         throws Exception {
      try {
         return getAdminService(SessionUtil.getHttpSession())
               .getPrincipalDiscoveryService().findPersonUsersInGroup(
                     principal, criteria, USER_COUNT_LIMIT);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.findUsersInGroup", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * The target group is identified by name only; no domain is passed.
    */
   @Override
   public void removeFromGroup(PrincipalId[] principals, String groupName)
         throws Exception {
      try {
         getAdminService(SessionUtil.getHttpSession())
               .getPrincipalManagementService().removePrincipalsFromLocalGroup(
                     principals, groupName);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.removeFromGroup", ex);
         throw transformBackendException(ex);
      }
   }

   @Override
   public void setUserPassword(String principal, String password)
         throws Exception {
      try {
         getAdminService(SessionUtil.getHttpSession())
               .getPrincipalManagementService().resetLocalPersonUserPassword(
                     principal, password);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.setUserPassword", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * Chooses enableUserAccount or disableUserAccount from the flag and returns the backend's
    * boolean unchanged.
    */
   @Override
   public boolean enableUser(PrincipalId principal, boolean enable)
         throws Exception {
      try {
         HttpSession session = SessionUtil.getHttpSession();
         return  enable ? getAdminService(session).getPrincipalManagementService()
               .enableUserAccount(principal) : getAdminService(session)
               .getPrincipalManagementService().disableUserAccount(principal);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.enableUser", ex);
         throw transformBackendException(ex);
      }
   }

   @Override
   public boolean unlockUser(PrincipalId principal) throws Exception {
      try {
         return  getAdminService(SessionUtil.getHttpSession())
               .getPrincipalManagementService().unlockUserAccount(principal);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.unlockUser", ex);
         throw transformBackendException(ex);
      }
   }

   /**
    * True only when the domain of the session token's subject equals the system domain, ignoring
    * case. This call is outside any try, so its exceptions are neither logged nor transformed.
    */
   @Override
   public boolean changePasswordAllowed() throws Exception {
      return VimSessionUtil.getSsoToken(SessionUtil.getHttpSession()).getSubject()
            .getDomain().equalsIgnoreCase(getSystemDomainName());
   }

   @Override
   public void changePassword(String oldPassword, String newPassword)
         throws Exception {
      try {
         HttpSession session = SessionUtil.getHttpSession();
         // The name comes from the session's SSO token, so this resets the password of the
         // logged-in subject, checked against oldPassword by the backend call.
         String name = VimSessionUtil.getSsoToken(session).getSubject().getName();
         getAdminService(session)
               .getPrincipalManagementService().resetLocalUserPassword(name,
                    oldPassword, newPassword);
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.changePassword", ex);
         throw transformBackendException(ex);
      }
   }

   @Override
   public int getSelfPasswordExpiration() throws Exception {
      // Every path either assigns the backend's value or throws, so this -1 never leaves the
      // method; callers such as the property provider supply their own -1 on failure.
      int expiration = -1;
      try {
         expiration = getAdminService(SessionUtil.getHttpSession())
               .getPrincipalManagementService()
               .getDaysRemainingUntilSelfPasswordExpiration();
      } catch (Exception ex) {
         _logger.error(
               "PrincipalManagementServiceImpl.changePassword", ex);
         throw transformBackendException(ex);
      }
      return expiration;
   }
}

/*
 * Holds a static role cache keyed by SSO domain, and converts permissions between the vim
 * AuthorizationManager model, the client's PermissionData and the vAPI PermissionTypes model.
 * getRoles resolves a VC service uuid to its SSO domain through the session's linked VC group
 * registry. It loads that domain's role list from the VC on the first request, and the invalidate
 * methods force the next request to reload. getAuthorizationManager follows the same lookup chain
 * without any caching. The conversion methods keep no state, while configurationService must be
 * set through its setter before the permission mode is read.
 */
package com.vmware.vsphere.client.security.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.cis.authz.PermissionTypes;
import com.vmware.cis.authz.Principal;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.data.PermissionData;
import com.vmware.vsphere.client.security.accesscontrol.AuthorizationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to fetch roles for a specific VC instance
 */
public class VCAuthorizationUtil {

   private static final Log _logger = LogFactory.getLog(VCAuthorizationUtil.class);
   /**
    * Built with no size limit or expiry, so an entry stays until an invalidate method removes it.
    * Every VC in an SSO domain shares the list loaded from whichever VC asked first.
    */
   private static final Cache<SsoDomain, AuthorizationManager.Role[]> rolesBySsoDomain = CacheBuilder.newBuilder()
           .<SsoDomain, AuthorizationManager.Role[]>build();

   private static final String PERMISSION_MODE_CONFIG_KEY = "permissions.mode";

   /**
    * Static and set from outside; it must be set before getPermissionMode runs.
    */
   private static ConfigurationService configurationService;

   public static void setConfigurationService(ConfigurationService configurationService) {
      VCAuthorizationUtil.configurationService = configurationService;
   }

   /**
    * The configured string is matched against these constants by exact, case-sensitive name.
    */
   private static enum PermissionMode {
      auto,
      legacy  , //Permission Manager
      authz   , //Vapi Authorization Service
   }

   /**
    * Drops the cached roles of every SSO domain at once.
    */
   public static void invalidateRolesCache() {
      rolesBySsoDomain.invalidateAll();
   }
   
   public static void invalidateRolesCache(SsoDomain ssoDomain) {
      rolesBySsoDomain.invalidate(ssoDomain);
   }

   /*
    * Returns the roles of the VC's SSO domain, cached per SSO domain.
    */
   public static AuthorizationManager.Role[] getRoles(final String serviceUuid) throws Exception {
      // An unknown service uuid, or a group that lacks that VC, yields an empty array that is not
      // cached.
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();
      LinkedVcGroup linkedGroup = registry.getLinkedGroupByServiceUuid(serviceUuid);
      if (linkedGroup == null) {
         return new AuthorizationManager.Role[0];
      }
      final VcService vcService = linkedGroup.getVcService(serviceUuid);
      if (vcService == null) {
         return new AuthorizationManager.Role[0];
      }
      SsoDomain ssoDomain = vcService.getSsoDomain();
      // Guava runs the loader only when the domain has no entry, and concurrent callers for the
      // same domain wait on a single load. A checked exception from the loader reaches the caller
      // wrapped in ExecutionException, and nothing is cached in that case.
      return rolesBySsoDomain.get(ssoDomain, new Callable<AuthorizationManager.Role[]>() {

         @Override
         public AuthorizationManager.Role[] call() throws Exception {
            return getRolesFromVC(vcService);
         }

      });
   }
   
   @Deprecated
   private static AuthorizationManager.Role[] getRolesFromVC(VcService vcService) throws Exception {
      ManagedObjectReference authManagerRef = vcService.getServiceInstanceContent()
            .getAuthorizationManager();
      _logger.debug("Fetching role data from VC: " + authManagerRef.getServerGuid());
      AuthorizationManager authManager = (AuthorizationManager)ManagedObjectUtil
            .getManagedObject(authManagerRef);
      AuthorizationManager.Role[] roles = authManager.getRoleList();
      return roles;
   }

   /**
    * Scans the cached role list for a matching id. Returns null when the id is absent or the
    * service uuid is unknown.
    */
   public static AuthorizationManager.Role getRole(Integer roleId, String serviceUuid) throws Exception {
      AuthorizationManager.Role[] roles = getRoles(serviceUuid);
      for (AuthorizationManager.Role r : roles) {
         if (roleId == r.roleId) {
            return r;
         }
      }
      return null;
   }

   /**
    * Resolves the VC's AuthorizationManager on every call, without using the role cache.
    */
   public static AuthorizationManager getAuthorizationManager(String serviceUuid) throws Exception {
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();
      LinkedVcGroup group = registry.getLinkedGroupByServiceUuid(serviceUuid);
      VcService vcService = group.getVcService(serviceUuid);

      ManagedObjectReference authManagerRef = vcService.getServiceInstanceContent()
            .getAuthorizationManager();
      AuthorizationManager authManager = (AuthorizationManager)ManagedObjectUtil
            .getManagedObject(authManagerRef);
      return authManager;
   }
   
   /**
    * Any parse failure yields auto after an info log. This includes a missing property, since
    * Enum.valueOf throws on null, and a wrongly cased name such as AUTHZ.
    */
   private static PermissionMode getPermissionMode() {
      String tmp = configurationService.getProperty(PERMISSION_MODE_CONFIG_KEY);
      try {
         PermissionMode mode = Enum.valueOf(PermissionMode.class, tmp);
         return mode;
      } catch (Exception e) {
         _logger.info(String.format("Parsing %s failed: %s. Using default value.",
               PERMISSION_MODE_CONFIG_KEY, e.getMessage()));
         return PermissionMode.auto;
      }      
   }

   /**
    * data.entity must be a ManagedObjectReference and data.roleId a decimal integer string such as
    * "5"; otherwise the cast or Integer.parseInt throws.
    */
   public static AuthorizationManager.Permission toPermission(PermissionData data) {
      AuthorizationManager.Permission permission = new AuthorizationManager.Permission();
      permission.entity = (ManagedObjectReference) data.entity;
      permission.principal = data.principal;
      permission.group = data.group;
      permission.roleId = Integer.parseInt(data.roleId);
      permission.propagate = data.propagate;
      return permission;
   }

   public static AuthorizationManager.Permission[] toPermissions(PermissionData[] dataArray) {
      List<AuthorizationManager.Permission> result = new ArrayList<AuthorizationManager.Permission>();
      // A null input array is treated as empty, giving an empty result.
      for (PermissionData data : ArrayUtils.nullToEmpty(dataArray, PermissionData[].class)) {
         AuthorizationManager.Permission permission = toPermission(data);
         result.add(permission);
      }
      return result.toArray(new AuthorizationManager.Permission[result.size()]);
   }

   /**
    * Null or empty input yields an empty array. Otherwise result[i] converts permissions[i], so
    * the order is kept.
    */
   public static PermissionData[] toPermissionData(AuthorizationManager.Permission[] permissions) {
      if (ArrayUtils.isEmpty(permissions)) {
         return new PermissionData[0];
      }
      PermissionData[] result = new PermissionData[permissions.length];
      for (int i = 0; i < permissions.length; i++) {
         AuthorizationManager.Permission permission = permissions[i];
         result[i] = toPermissionData(permission);
      }
      return result;
   }
   
   public static PermissionData toPermissionData(AuthorizationManager.Permission permission) {
      PermissionData result = new PermissionData();
      // No id is read from the vim permission, so the id is left null.
      result.id = null;
      result.entity = permission.entity;
      result.principal = permission.principal;
      result.group = permission.group;
      // The int role id becomes its decimal string, so 5 becomes "5", the form that toPermission
      // parses back.
      result.roleId = Integer.toString(permission.roleId);
      result.propagate = permission.propagate;
      return result;
   }
   
   /**
    * Converts a vAPI permission, resolving its entity from the resource id through the
    * AuthorizationService.
    */
   public static PermissionData toPermissionData(PermissionTypes.Info permission,
         AuthorizationService authz) {
      PermissionData result = new PermissionData();
      result.id = permission.getId();
      result.entity = authz.getReference(permission.getResourceId());
      
      // Only USER and GROUP principals are mapped; any other type leaves principal and group
      // unset.
      Principal.Type pt = permission.getPrincipal().getType();
      if (pt == Principal.Type.USER) {
         result.principal = permission.getPrincipal().getUserName();
         result.group = false;
      } else if (pt == Principal.Type.GROUP) {
         result.principal = permission.getPrincipal().getGroupName();
         result.group = true;
      }
      
      // Only the first role id is kept, so a list of "5" and "7" yields "5". An empty or null list
      // logs a warning and leaves roleId unset.
      if (CollectionUtils.isEmpty(permission.getRoleId())) {
         _logger.warn(String.format(
               "roleId for permission: \"%s\" is null or empty", 
               permission.toString()));
      } else {
         result.roleId = permission.getRoleId().get(0);
      }
      
      result.propagate = permission.getPropagate();
      return result;
   }
   
   /**
    * Sets only the principal, propagate and a one-element role id list; the permission id and
    * resource are not filled in.
    */
   public static PermissionTypes.Info toVapiPermission(PermissionData data) {
      PermissionTypes.Info permission = new PermissionTypes.Info();
      permission.setPrincipal(getPrincipal(data));
      permission.setPropagate(data.propagate);
      permission.setRoleId(Arrays.asList(data.roleId));
      return permission;
   }
   
   public static Principal getPrincipal(PermissionData data) {
      Principal principal = new Principal();
      // The group flag chooses between group name and user name, so the principal string goes into
      // only one of them.
      if (data.group) {
         principal.setGroupName(data.principal);
         principal.setType(Principal.Type.GROUP);
      } else {
         principal.setUserName(data.principal);
         principal.setType(Principal.Type.USER);
      }
      return principal;
   }
}

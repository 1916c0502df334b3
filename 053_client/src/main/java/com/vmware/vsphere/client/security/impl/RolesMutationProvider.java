/*
 * Creates, edits and removes roles through the vAPI Role service that the AuthorizationService
 * supplies. Each apply overload does the same steps: it resolves the SSO domain from the given
 * URI, builds an invocation config for that domain, and makes one Role call. When the call
 * succeeds, it evicts that domain's entry from the role cache in VCAuthorizationUtil so the next
 * read reloads the roles. Each overload catches a listed set of vAPI errors, logs them and records
 * a keyed error on the returned OperationResult; any other exception propagates to the caller. The
 * result's entity is the URI that was passed in, whether the call succeeds or fails.
 */
package com.vmware.vsphere.client.security.impl;

import com.vmware.cis.authz.Role;
import com.vmware.cis.authz.RoleTypes;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;
import com.vmware.vise.vim.security.data.CreateRoleSpec;
import com.vmware.vise.vim.security.data.EditRoleSpec;
import com.vmware.vise.vim.security.data.RemoveRoleSpec;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.security.accesscontrol.AuthorizationService;

import java.net.URI;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Roles MutationProvider implementation. Responsible for remove, create and edit of
 * roles.
 */
public class RolesMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(RolesMutationProvider.class);
   /**
    * Supplies the Role service and maps a URI to its SSO domain id for every apply overload.
    */
   private final AuthorizationService _authzSvc;

   public RolesMutationProvider(AuthorizationService authzSvc) {
      this._authzSvc = authzSvc;
   }

   /**
    * Deletes role spec.roleId in the SSO domain behind globalAuthzUri. OperationResult.error stays
    * unset on success and holds a keyed error for Unauthorized, Unsupported or NotFound.
    */
   public OperationResult apply(URI globalAuthzUri, RemoveRoleSpec spec) {
      OperationResult opResult = new OperationResult();
      // Set before the remote call so the result names its target even when an error is recorded
      // below.
      opResult.entity = globalAuthzUri;
      try {
         Role roleManager = _authzSvc.getRoleManager();
         
         String ssoDomainId = _authzSvc.getSsoDomainId(globalAuthzUri);
         SsoDomain ssoDomain = SsoDomainHelper.valueOf(ssoDomainId, null, null);
         
         // Built from the resolved SSO domain. The same three steps (domain id, SsoDomain,
         // invocation config) come before the remote call in each overload.
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(ssoDomain);
         roleManager.delete(spec.roleId, invConfig);
         // Reached only if the delete returned normally, because any exception skips it. Without
         // it, getRoles would keep serving the deleted role from the cache.
         VCAuthorizationUtil.invalidateRolesCache(ssoDomain);
      } catch (Unauthorized e) {
         _logger.error("Failed to remove role with id " + spec.roleId, e);
         opResult.error = VimServicesVsphereUtil.buildError(
               "AuthzService.exception.Unauthorized", e);
      } catch(Unsupported e) {
         _logger.error("Failed to remove role with id " + spec.roleId, e);
         opResult.error = VimServicesVsphereUtil.buildError(
               "AuthzService.exception.Unsupported", e);
      } catch (NotFound e) {
         _logger.error("Failed to remove role with id " + spec.roleId, e);
         opResult.error = VimServicesVsphereUtil.buildError(
               "AuthzService.exception.NotFound.role", e);
      }

      return opResult;
   }

   /**
    * Creates a role from spec.roleName, spec.privileges and spec.description. spec.privileges must
    * be non-null: Arrays.asList throws NullPointerException on a null array, and that exception is
    * not one of the caught types.
    */
   public OperationResult apply(URI globalAuthzUri, CreateRoleSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = globalAuthzUri;
      try {
         Role roleManager = _authzSvc.getRoleManager();
         RoleTypes.CreateSpec createSpec = new RoleTypes.CreateSpec();
         createSpec.setName(spec.roleName);
         createSpec.setPrivilegeId(Arrays.asList(spec.privileges));
         // A null description is sent as an empty string, so the create spec always carries a
         // description value.
         if (spec.description == null) {
            createSpec.setDescription("");
         } else {
            createSpec.setDescription(spec.description);
         }
         
         String ssoDomainId = _authzSvc.getSsoDomainId(globalAuthzUri);
         SsoDomain ssoDomain = SsoDomainHelper.valueOf(ssoDomainId, null, null);
         
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(ssoDomain);
         roleManager.create(createSpec, invConfig);
         // Evicts only this SSO domain's cached role list, so other domains keep their cached
         // entries.
         VCAuthorizationUtil.invalidateRolesCache(ssoDomain);
      } catch(AlreadyExists e) {
         _logger.error("Failed to create role with name " + spec.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
               "AuthzService.exception.AlreadyExists.role", e);
      } catch(InvalidArgument e) {
         _logger.error("Failed to create role with name " + spec.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
               "AuthzService.exception.InvalidArgument", e);
      } catch(Unauthorized e) {
         _logger.error("Failed to create role with name " + spec.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
               "AuthzService.exception.Unauthorized", e);
      }

      return opResult;
   }

   /**
    * Updates role spec.roleId with the given name, description and privilege list. The description
    * is passed exactly as given, including null.
    */
   public OperationResult apply(URI globalAuthzUri, EditRoleSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = globalAuthzUri;
      try {
         // The update spec is built before the Role service is fetched. A null spec.privileges
         // therefore fails here, before any remote call is made.
         RoleTypes.UpdateSpec updateSpec = new RoleTypes.UpdateSpec();
         updateSpec.setName(spec.roleName);
         updateSpec.setDescription(spec.roleDescription);
         updateSpec.setPrivilegeId(Arrays.asList(spec.privileges));

         Role roleManager = _authzSvc.getRoleManager();
         
         String ssoDomainId = _authzSvc.getSsoDomainId(globalAuthzUri);
         SsoDomain ssoDomain = SsoDomainHelper.valueOf(ssoDomainId, null, null);
         
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(ssoDomain);
         roleManager.update(spec.roleId, updateSpec, invConfig);
         VCAuthorizationUtil.invalidateRolesCache(ssoDomain);
      } catch(NotFound e) {
         // NotFound is logged by role id, while the remaining failures are logged by role name.
         _logger.error("Failed to modify role with id " + spec.roleId, e);
         opResult.error = VimServicesVsphereUtil.buildError(
               "AuthzService.exception.NotFound.role", e);
      } catch(AlreadyExists e) {
         _logger.error("Failed to modify role with name " + spec.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
               "AuthzService.exception.AlreadyExists.role", e);
      } catch(Unsupported e) {
         _logger.error("Failed to modify role with name " + spec.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
               "AuthzService.exception.Unsupported", e);
      } catch(Unauthorized e) {
         _logger.error("Failed to modify role with name " + spec.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
               "AuthzService.exception.Unauthorized", e);
      }

      return opResult;
   }

}

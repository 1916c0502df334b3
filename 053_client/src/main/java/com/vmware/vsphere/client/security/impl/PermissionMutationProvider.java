/*
 * Applies permission changes, with the apply overload chosen by target type and spec type. For
 * managed object references, the vCenter AuthorizationManager of that reference's server is used.
 * Other objects and the authorization root URI go through the authz service's permission manager,
 * with a vAPI invocation config routed by node UUID or by SSO domain. The vim overloads catch
 * every Exception and store it in the OperationResult. The authz overloads catch only NotFound,
 * Unauthorized and, for updates, InvalidArgument, turning them into localized errors; other
 * exceptions reach the caller.
 */
package com.vmware.vsphere.client.security.impl;

import com.vmware.cis.authz.PermissionTypes;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;
import com.vmware.vise.vim.security.AuthorizationObjectUtil;
import com.vmware.vise.vim.security.data.PermissionData;
import com.vmware.vise.vim.security.data.RemovePermissionSpec;
import com.vmware.vise.vim.security.data.UpdatePermissionsSpec;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.security.accesscontrol.AuthorizationService;

import java.net.URI;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutates permissions.
 */
public class PermissionMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(PermissionMutationProvider.class);
   /**
    * Matches a UUID-shaped run of hex groups 8-4-4-4-12. It is used with find(), so the pattern
    * may appear anywhere inside the server guid.
    */
   private static final Pattern MATCH_SERVER_GUID = Pattern.compile(
         "\\p{XDigit}{8}-\\p{XDigit}{4}-" +
         "\\p{XDigit}{4}-\\p{XDigit}{4}-" +
         "\\p{XDigit}{12}");

   private final AuthorizationService _authzSvc;
   private final ObjectReferenceService _objRefService;

   /**
    * Constructor.
    */
   public PermissionMutationProvider(
         AuthorizationService authzSvc, ObjectReferenceService objRefService) {
      this._authzSvc = authzSvc;
      this._objRefService = objRefService;
   }

   /**
    * Removes vim entity permissions.
    * @param serverObj the entity which permissions need to be removed
    * @param spec mutation spec with single Permission
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Folder,Datacenter,ComputeResource,HostSystem,"
         + "VirtualMachine,VirtualApp,ClusterComputeResource,ResourcePool,Network,OpaqueNetwork,"
         + "DistributedVirtualPortgroup,Datastore,StoragePod")
   public OperationResult apply(ManagedObjectReference serverObj, RemovePermissionSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = serverObj;

      try {
         // The reference's server guid selects which vCenter's authorization manager is called.
         AuthorizationManager authMgr =
               VCAuthorizationUtil.getAuthorizationManager(serverObj.getServerGuid());

         // Removal is keyed by principal and the group flag; the spec's permission id is not used
         // on this path.
         authMgr.removeEntityPermission(serverObj, spec.permission.principal, spec.permission.group);
      } catch (Exception e) {
         _logger.error("Failed to remove entity permissions", e);
         // The raw exception is stored unchanged, unlike the authz overloads, which build
         // localized errors.
         opResult.error = e;
      }

      return opResult;
   }

   /**
    * Removes authorization permissions.
    * @param object the entity which permissions need to be removed
    * @param spec mutation spec with single Permission
    */
   public OperationResult apply(Object object, RemovePermissionSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = object;

      try{

         // A node UUID routes the call to that node; without one, the local SSO domain is used.
         String nodeUuid = getNodeUuid(object);
         InvocationConfig invConfig = null;
         if(nodeUuid != null) {
            invConfig =
                  VapiUtil.newInvocationConfig(nodeUuid);
         } else {
            invConfig =
                  VapiUtil.newInvocationConfig(SsoDomainHelper.getLocal());
         }
         // The authz permission is deleted by its id, not by principal.
         this._authzSvc.getPermissionManger().delete(spec.permission.id, invConfig);
      } catch(NotFound e) {
         _logger.error("Failed to remove permissions for " + spec.permission.principal
               + " on " + spec.permission.entity, e);
         // The resulting message key tells the caller whether the permission was missing or the
         // user lacked rights.
         opResult.error = VimServicesVsphereUtil.buildError("AuthzService.exception.NotFound.permission", e);;
      } catch(Unauthorized e) {
         _logger.error("Failed to remove permissions for " + spec.permission.principal
               + " on " + spec.permission.entity, e);
         opResult.error = VimServicesVsphereUtil.buildError("AuthzService.exception.Unauthorized", e);
      }

      return opResult;
   }

   /**
    * Sets vim entity permissions.
    * @param serverObj the entity which permissions need to be altered
    * @param spec mutation spec with Permissions collection
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Folder,Datacenter,ComputeResource,"
         + "HostSystem,VirtualMachine,VirtualApp,ClusterComputeResource,ResourcePool,Network,"
         + "DistributedVirtualPortgroup,Datastore,StoragePod")
   public OperationResult apply(ManagedObjectReference serverObj, UpdatePermissionsSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = serverObj;

      try {
         AuthorizationManager authMgr =
               VCAuthorizationUtil.getAuthorizationManager(serverObj.getServerGuid());

         // All permissions in the spec are converted and sent in one setEntityPermissions call.
         AuthorizationManager.Permission[] permissions = VCAuthorizationUtil.toPermissions(spec.permissions);
         authMgr.setEntityPermissions(serverObj, permissions);
      } catch (Exception e) {
         _logger.error("Failed to set entity permissions", e);
         opResult.error = e;
      }
      return opResult;
   }

   /**
    * Creates new permissions on the target Object and updates existing ones.
    * @param object the target authz object
    * @param spec mutation spec with Permissions
    */
   public OperationResult apply(Object object, UpdatePermissionsSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = object;

      try {

         String nodeUuid = getNodeUuid(object);
         InvocationConfig invConfig = null;
         if(nodeUuid != null) {
            invConfig =
                  VapiUtil.newInvocationConfig(nodeUuid);
         } else {
            invConfig =
                  VapiUtil.newInvocationConfig(SsoDomainHelper.getLocal());
         }

         // An entry with a null id is created and one with an id is updated. If a call fails,
         // earlier entries stay applied and later ones are not attempted.
         for(PermissionData permission : spec.permissions) {
            if(permission.id == null) {
               PermissionTypes.CreateSpec createSpec = new PermissionTypes.CreateSpec();
               // The resource id is resolved by the authorization service from the target object.
               createSpec.setResourceId(this._authzSvc.getReferenceId(object));
               createSpec.setPrincipal(VCAuthorizationUtil.getPrincipal(permission));
               createSpec.setRoleId(Arrays.asList(permission.roleId));
               createSpec.setPropagate(permission.propagate);
               this._authzSvc.getPermissionManger().create(createSpec, invConfig);
            } else {
               // An update changes only the propagate flag and role; the principal of an existing
               // permission is kept.
               PermissionTypes.UpdateSpec updateSpec = new PermissionTypes.UpdateSpec();
               updateSpec.setPropagate(permission.propagate);
               updateSpec.setRoleId(Arrays.asList(permission.roleId));
               this._authzSvc.getPermissionManger().update(permission.id, updateSpec, invConfig);
            }
         }
      } catch(NotFound e) {
         _logger.error("Failed to create or modify permissions", e);
         opResult.error = VimServicesVsphereUtil.buildError("AuthzService.exception.NotFound.permission", e);;
      } catch(Unauthorized e) {
         _logger.error("Failed to create or modify permissions", e);
         opResult.error = VimServicesVsphereUtil.buildError("AuthzService.exception.Unauthorized", e);
      } catch(InvalidArgument e) {
         _logger.error("Failed to create or modify permissions", e);
         opResult.error = VimServicesVsphereUtil.buildError("AuthzService.exception.InvalidArgument", e);
      }

      return opResult;
   }

   /**
    * Removes a permission on the root of the authorization service.
    * @param authzRoot URI corresponding to the root of the authorization service
    * @param spec RemovePermission spec with a Permission
    */
   @type("acl:RootPermissionNode")
   public OperationResult apply(URI authzRoot, RemovePermissionSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = authzRoot;

      try {
         SsoDomain ssoDomain = SsoDomainHelper.getLocal();
         // A non-blank server guid on the root URI is taken as the SSO domain id; otherwise the
         // local domain is used.
         String ssoDomainId = this._objRefService.getServerGuid(authzRoot);
         if(StringUtils.isNotBlank(ssoDomainId)) {
            ssoDomain = SsoDomainHelper.valueOf(ssoDomainId, null, null);
         }

         InvocationConfig invConfig =
               VapiUtil.newInvocationConfig(ssoDomain);
         this._authzSvc.getPermissionManger().delete(spec.permission.id, invConfig);
      } catch(NotFound e) {
         _logger.error("Failed to remove permissions for " + spec.permission.principal
               + " on " + spec.permission.entity, e);
         opResult.error = VimServicesVsphereUtil.buildError("AuthzService.exception.NotFound.permission", e);;
      } catch(Unauthorized e) {
         _logger.error("Failed to remove permissions for " + spec.permission.principal
               + " on " + spec.permission.entity, e);
         opResult.error = VimServicesVsphereUtil.buildError("AuthzService.exception.Unauthorized", e);
      }

      return opResult;
   }

   /**
    * Creates or updates permissions on the root of the authorization service.
    * @param authzRoot URI corresponding to the root of the authorization service
    * @param spec UpdatePermission spec with a list of permissions
    */
   @type("acl:RootPermissionNode")
   public OperationResult apply(URI authzRoot, UpdatePermissionsSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = authzRoot;

      try {
         SsoDomain ssoDomain = SsoDomainHelper.getLocal();
         String ssoDomainId = this._objRefService.getServerGuid(authzRoot);
         if(StringUtils.isNotBlank(ssoDomainId)) {
            ssoDomain = SsoDomainHelper.valueOf(ssoDomainId, null, null);
         }

         InvocationConfig invConfig =
               VapiUtil.newInvocationConfig(ssoDomain);
         for(PermissionData permission : spec.permissions) {
            if(permission.id == null) {
               PermissionTypes.CreateSpec createSpec = new PermissionTypes.CreateSpec();
               // Root permissions always target the fixed authorization-service root resource
               // rather than a looked-up object id.
               createSpec.setResourceId(AuthorizationObjectUtil.AUTH_SERVICE_ROOT);
               createSpec.setPrincipal(VCAuthorizationUtil.getPrincipal(permission));
               createSpec.setRoleId(Arrays.asList(permission.roleId));
               createSpec.setPropagate(permission.propagate);
               this._authzSvc.getPermissionManger().create(createSpec, invConfig);
            } else {
               PermissionTypes.UpdateSpec updateSpec = new PermissionTypes.UpdateSpec();
               updateSpec.setPropagate(permission.propagate);
               updateSpec.setRoleId(Arrays.asList(permission.roleId));
               this._authzSvc.getPermissionManger().update(permission.id, updateSpec, invConfig);
            }
         }
      } catch(NotFound e) {
         _logger.error("Failed to create or modify permissions", e);
         opResult.error = VimServicesVsphereUtil.buildError("AuthzService.exception.NotFound.permission", e);;
      } catch(Unauthorized e) {
         _logger.error("Failed to create or modify permissions", e);
         opResult.error = VimServicesVsphereUtil.buildError("AuthzService.exception.Unauthorized", e);
      } catch(InvalidArgument e) {
         _logger.error("Failed to create or modify permissions", e);
         opResult.error = VimServicesVsphereUtil.buildError("AuthzService.exception.InvalidArgument", e);
      }

      return opResult;
   }

   /**
    * Returns the target's node UUID, or null to fall back to the local SSO domain. Null results
    * come from a null target, a reference whose guid has no UUID-shaped part, a non-vAPI URI, or
    * any other type. For example, a reference whose guid contains 8-4-4-4-12 hex groups returns
    * the whole guid.
    */
   private String getNodeUuid(Object object) {
      if(object == null) {
         return null;
      } else if(object instanceof ManagedObjectReference) {
         String serverGuid = ((ManagedObjectReference)object).getServerGuid();
         Matcher serverGuidMatcher = MATCH_SERVER_GUID.matcher(serverGuid);
         if(serverGuidMatcher.find()) {
            return serverGuid;
         } else {
            return null;
         }
      } else if(object instanceof URI) {
         URI uri = (URI) object;
         if(VapiUriSchemeUtil.isVapiUri(uri)) {
            return VapiUriSchemeUtil.getNodeUuid(uri);
         }
         return null;
      }

      return null;
   }
}

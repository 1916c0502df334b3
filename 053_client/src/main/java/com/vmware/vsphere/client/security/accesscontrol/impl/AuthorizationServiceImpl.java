package com.vmware.vsphere.client.security.accesscontrol.impl;

import com.vmware.cis.authz.Permission;
import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.Role;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.vim.security.AuthorizationObjectUtil;
import com.vmware.vsphere.client.security.accesscontrol.AuthorizationService;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthorizationServiceImpl implements AuthorizationService {
   private static final Log _logger =
         LogFactory.getLog(AuthorizationServiceImpl.class);

   private static final String DOC_ID_PREFIX = "urn:vmomi:";
   private static final String ANY_TYPE = "Any";
   
   private final Permission _permissionManager;
   private final Privilege _privilegeManager;
   private final Role _roleManager;
   private final ObjectReferenceService _objRefSvc;

   public AuthorizationServiceImpl(Permission permissionManager,
         Privilege privilegeManager, Role roleManager,
         ObjectReferenceService objRefSvc)
   {
      _permissionManager = permissionManager;
      _privilegeManager = privilegeManager;
      _roleManager = roleManager;
      _objRefSvc = objRefSvc;
      _logger.debug("instantiated");
   }

   @Override
   public DynamicID getReferenceId(Object object) {
      // if given object is a wrapping object get the local object
      Object localObject = AuthorizationObjectUtil.toLocalObject(object);
      
      // check if the root node is sought
      if (AuthorizationObjectUtil.ROOT_NODE_URI.equals(localObject)) {
         return AuthorizationObjectUtil.AUTH_SERVICE_ROOT;
      }
      
      // for other objects query the "UID" from ObjectReferenceService
      String uid = _objRefSvc.getUid(localObject);
      
      DynamicID result = new DynamicID();
      if (uid.startsWith(DOC_ID_PREFIX)) {
         // it seems to be a proper DOC UID.
         // parse type and ID out of it
         int index = uid.indexOf(':', DOC_ID_PREFIX.length());
         if (index != -1) {
            result.setId(uid.substring(index + 1));
            result.setType(uid.substring(DOC_ID_PREFIX.length(), index));
            return result;
         }
      }
      // the uid does not look like a proper DOC UID, keep it whole
      // with the ANY type
      result.setId(uid);
      result.setType(ANY_TYPE);
      return result;
   }
   
   @Override
   public Object getReference(DynamicID id) {
      Object reference = null;
      // The root id is checked first, so it is never sent to the reference service.
      if (AuthorizationObjectUtil.AUTH_SERVICE_ROOT.equals(id)) {
         // for the "special" root id return root uri
         reference = AuthorizationObjectUtil.ROOT_NODE_URI;
      }
      else if (ANY_TYPE.equals(id.getType())) {
         reference = _objRefSvc.getReference(id.getId());
      }
      else {
         // concatenate type and id and query for the reference
         String tmp = DOC_ID_PREFIX + id.getType() + ":" + id.getId();
         reference = _objRefSvc.getReference(tmp);
      }
      return reference;
   }

   @Override
   public String getSsoDomainId(URI globalAuthzUri) {
      if (!AuthorizationObjectUtil.isAuthzUri(globalAuthzUri)) {
         throw new IllegalArgumentException(
               "Not an Authz URI: " + globalAuthzUri.toString());
      }
      String globalUriString = globalAuthzUri.toString();
      // Only the length is compared, so any authz URI as long as the root URI counts as the root.
      if (globalUriString.length() 
            == AuthorizationObjectUtil.ROOT_NODE_URI.toString().length()) {
         // global root node URI
         return null;
      }
      
      // The domain id is everything after the last colon.
      return globalUriString.substring(
            globalUriString.lastIndexOf(':') + 1);
   }

   @Override
   public Permission getPermissionManger() {
      return _permissionManager;
   }

   @Override
   public Privilege getPrivilegeManager() {
      return _privilegeManager;
   }

   @Override
   public Role getRoleManager() {
      return _roleManager;
   }

}

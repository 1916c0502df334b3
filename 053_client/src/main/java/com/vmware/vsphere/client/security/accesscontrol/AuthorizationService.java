/*
 * Declares the authorization operations the client uses: mapping objects to and from vAPI
 * DynamicIDs, extracting the SSO domain id from an authz URI, and exposing the permission,
 * privilege and role managers.
 */
package com.vmware.vsphere.client.security.accesscontrol;

import com.vmware.cis.authz.Permission;
import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.Role;
import com.vmware.vapi.std.DynamicID;

import java.net.URI;

public interface AuthorizationService {
   public DynamicID getReferenceId(Object object);
   @SuppressWarnings("javadoc")
   public Object getReference(DynamicID id);
   @SuppressWarnings("javadoc")
   public String getSsoDomainId(URI globalAuthzUri);
   @SuppressWarnings("javadoc")
   public Permission getPermissionManger();
   @SuppressWarnings("javadoc")
   public Privilege getPrivilegeManager();
   @SuppressWarnings("javadoc")
   public Role getRoleManager();
}

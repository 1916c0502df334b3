// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.authorization.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.Set;

import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.PrivilegeTypes;
import com.vmware.vapi.internal.standin.VapiStubHandler;
import com.vmware.vapi.std.DynamicID;

/**
 * A client of the authorization service. The stand-in asks the service's privilege checks
 * ({@link Privilege#hasPrivileges}), which grant the privileges the inventory gives the user.
 */
public class AuthorizationServiceClient {
   private final Runnable login;
   private final Privilege privilegeService = VapiStubHandler.newStub(Privilege.class, null, null);
   private volatile boolean initialized;

   public AuthorizationServiceClient(Runnable login) {
      this.login = login;
   }

   /** Logs in to the service. */
   public void init() {
      try {
         login.run();
         initialized = true;
      } catch (RuntimeException e) {
         throw new AuthorizationClientException("Cannot log in to the authorization service", e);
      }
   }

   /**
    * Whether the user (or one of the groups) has all the privileges on the resource, named by its
    * URN {@code urn:<namespace>:<type>:<id>}.
    */
   public boolean hasPrivileges(URI resource, String userName, Set<String> groups, Set<String> privileges) {
      if (!initialized) {
         throw new AuthorizationClientException("The client is not initialized", null);
      }
      String[] urn = resource.getSchemeSpecificPart().split(":", 3);
      PrivilegeTypes.QuerySpec spec = new PrivilegeTypes.QuerySpec();
      spec.setResourceId(urn.length == 3 ? new DynamicID(urn[1], urn[2]) : new DynamicID(null, resource.toString()));
      spec.setUserName(userName);
      spec.setGroupName(groups != null ? new ArrayList<String>(groups) : null);
      return privilegeService.hasPrivileges(spec, new ArrayList<String>(privileges), null);
   }
}

package com.vmware.vise.vim.security.sso;

import com.vmware.vim.binding.sso.admin.ComputerManagementService;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.DomainManagementService;
import com.vmware.vim.binding.sso.admin.IdentitySourceManagementService;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.SystemManagementService;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * A user's connection to the administration services of an SSO server: each
 * call is signed with the user's token (given as the request context of the
 * stubs). The services are the server's objects of their types, with the
 * simple type name (first letter lower-case) as id, e.g.
 * {@code configurationManagementService}.
 */
public class SsoAdminService {
   private final Client _client;
   private final RequestContextImpl _requestContext;

   /**
    * @param requestContext what each call is sent with (the user's token)
    */
   public SsoAdminService(Client client, RequestContextImpl requestContext) {
      _client = client;
      _requestContext = requestContext;
   }

   public ConfigurationManagementService getConfigurationManagementService() {
      return service(ConfigurationManagementService.class);
   }

   public DomainManagementService getDomainManagementService() {
      return service(DomainManagementService.class);
   }

   public IdentitySourceManagementService getIdentitySourceManagementService() {
      return service(IdentitySourceManagementService.class);
   }

   public PrincipalDiscoveryService getPrincipalDiscoveryService() {
      return service(PrincipalDiscoveryService.class);
   }

   public PrincipalManagementService getPrincipalManagementService() {
      return service(PrincipalManagementService.class);
   }

   public RoleManagementService getRoleManagementService() {
      return service(RoleManagementService.class);
   }

   public SystemManagementService getSystemManagementService() {
      return service(SystemManagementService.class);
   }

   public ComputerManagementService getComputerManagementService() {
      return service(ComputerManagementService.class);
   }

   /**
    * @return the stub of the server's object
    */
   public <T extends ManagedObject> T getManagedObject(Class<T> type, ManagedObjectReference ref) {
      T stub = _client.createStub(type, ref);
      ((Stub) stub)._setRequestContext(_requestContext);
      return stub;
   }

   /**
    * Ends the connection.
    */
   public void logout() {
      _client.shutdown();
   }

   private <T extends ManagedObject> T service(Class<T> type) {
      String name = type.getSimpleName();
      String id = Character.toLowerCase(name.charAt(0)) + name.substring(1);
      String wireName = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type).getWsdlName();
      return getManagedObject(type, new ManagedObjectReference(wireName, id));
   }
}

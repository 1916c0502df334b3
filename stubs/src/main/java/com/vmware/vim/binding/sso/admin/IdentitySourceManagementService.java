// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.net.URI;

public interface IdentitySourceManagementService extends ManagedObject {
   IdentitySources get();
   String getSystemDomainName();
   String[] getDefaultDomains();
   void setDefaultDomains(String[] defaultDomains);
   AuthenticationAccountInfo getActiveDirectoryAuthnAccountInfo();
   ManagedObjectReference getSslCertificateManager();
   ConfigurationManagementService.CertificateChain getSslIdentity(String string, int arg1);
   void registerLocalOS(String string);
   void registerActiveDirectory(String string, IdentitySourceManagementService.AuthenticationCredentials authenticationCredentials, ExternalDomainSchemaDetails externalDomainSchemaDetails);
   void updateActiveDirectory(String string, IdentitySourceManagementService.AuthenticationCredentials authenticationCredentials, ExternalDomainSchemaDetails externalDomainSchemaDetails);
   void registerLdap(String string, String arg1, String arg2, LdapIdentitySourceDetails ldapIdentitySourceDetails, String arg4, IdentitySourceManagementService.AuthenticationCredentials authenticationCredentials);
   void updateLdap(String string, LdapIdentitySourceDetails ldapIdentitySourceDetails);
   void updateLdapAuthnType(String string, String arg1, IdentitySourceManagementService.AuthenticationCredentials authenticationCredentials);
   void probeConnectivity(URI uRI, String string, IdentitySourceManagementService.AuthenticationCredentials authenticationCredentials);
   void delete(String string);
   public static class AuthenticationCredentials extends DataObject {
      public String username;
      public String password;
      public boolean useMachineAccount;
      public String spn;

      public AuthenticationCredentials() {
      }

      public AuthenticationCredentials(String username, String password, boolean useMachineAccount, String spn) {
         this.username = username;
         this.password = password;
         this.useMachineAccount = useMachineAccount;
         this.spn = spn;
      }
   }
}

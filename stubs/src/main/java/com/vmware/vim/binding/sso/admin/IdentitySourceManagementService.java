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
   ConfigurationManagementService.CertificateChain getSslIdentity(String host, int port);
   void registerLocalOS(String domainName);
   void registerActiveDirectory(String domainName, IdentitySourceManagementService.AuthenticationCredentials authenticationCredentials, ExternalDomainSchemaDetails externalDomainSchemaDetails);
   void updateActiveDirectory(String domainName, IdentitySourceManagementService.AuthenticationCredentials authenticationCredentials, ExternalDomainSchemaDetails externalDomainSchemaDetails);
   void registerLdap(String serverType, String domainName, String domainAlias, LdapIdentitySourceDetails ldapIdentitySourceDetails, String authenticationType, IdentitySourceManagementService.AuthenticationCredentials authenticationCredentials);
   void updateLdap(String domainName, LdapIdentitySourceDetails ldapIdentitySourceDetails);
   void updateLdapAuthnType(String domainName, String authenticationType, IdentitySourceManagementService.AuthenticationCredentials authenticationCredentials);
   void probeConnectivity(URI serviceUri, String authenticationType, IdentitySourceManagementService.AuthenticationCredentials authenticationCredentials);
   void delete(String domainName);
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

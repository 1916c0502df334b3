// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.net.URI;

public interface DomainManagementService extends ManagedObject {
   Domains getDomains();
   String getSystemDomainName();
   String[] getDefaultDomains();
   void setDefaultDomains(String[] domainNames);
   void registerLocalOSDomain(String domainAlias);
   void addExternalDomain(String serverType, String domainName, String domainAlias, ExternalDomainDetails details, String authenticationType, DomainManagementService.AuthenticationCredentails authnCredentials);
   void updateExternalDomainDetails(String domainName, ExternalDomainDetails details);
   void updateExternalDomainAuthnType(String domainName, String authenticationType, DomainManagementService.AuthenticationCredentails authnCredentials);
   void probeConnectivity(URI serviceUri, String authenticationType, DomainManagementService.AuthenticationCredentails authnCredentials);
   void deleteDomain(String domainName);
   ManagedObjectReference getSslCertificateManager();
   ConfigurationManagementService.CertificateChain getSslIdentity(String host, int port);
   void setLogonBannerTitle(String title);
   String getLogonBannerTitle();
   void setLogonBannerContent(String content);
   String getLogonBannerContent();
   void setLogonBannerCheckboxFlag(boolean checkboxFlag);
   boolean getLogonBannerCheckboxFlag();
   void disableLogonBanner();
   boolean isLogonBannerDisabled();
   public static class AuthenticationCredentails extends DataObject {
      public String username;
      public String password;
      public boolean useMachineAccount;
      public String spn;

      public AuthenticationCredentails() {
      }

      public AuthenticationCredentails(String username, String password, boolean useMachineAccount, String spn) {
         this.username = username;
         this.password = password;
         this.useMachineAccount = useMachineAccount;
         this.spn = spn;
      }
   }
}

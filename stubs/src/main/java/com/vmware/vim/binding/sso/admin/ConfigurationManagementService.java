// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ConfigurationManagementService extends ManagedObject {
   long getClockTolerance();
   void setClockTolerance(long clockTolerance);
   int getRenewCount();
   void setRenewCount(int renewCount);
   int getDelegationCount();
   void setDelegationCount(int delegationCount);
   long getMaximumBearerTokenLifetime();
   void setMaximumBearerTokenLifetime(long maximumBearerTokenLifetime);
   long getMaximumHoKTokenLifetime();
   void setMaximumHoKTokenLifetime(long maximumHoKTokenLifetime);
   void importSAMLMetadata(String samlMetadata);
   ConfigurationManagementService.CertificateChain[] getKnownCertificateChains();
   String[] getTrustedCertificates();
   boolean deleteTrustedCertificate(String thumbprint);
   void setNewSignerIdentity(String signerKey, ConfigurationManagementService.CertificateChain signingCertificateChain);
   AuthnPolicy getAuthnPolicy();
   void setAuthnPolicy(AuthnPolicy policy);
   PasswordPolicy getPasswordPolicy();
   void updatePasswordPolicy(PasswordPolicy policy);
   LockoutPolicy getLockoutPolicy();
   void updateLockoutPolicy(LockoutPolicy policy);
   public static class CertificateChain extends DataObject {
      public String[] certificates;
   }
}

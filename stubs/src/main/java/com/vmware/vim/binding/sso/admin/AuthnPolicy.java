// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class AuthnPolicy extends DataObject {
   public boolean passwordAuthnEnabled;
   public boolean windowsAuthEnabled;
   public boolean certAuthEnabled;
   public ClientCertPolicy clientCertPolicy;
   public boolean isPasswordAuthnEnabled() {
      return passwordAuthnEnabled;
   }
   public void setPasswordAuthnEnabled(boolean passwordAuthnEnabled) {
      this.passwordAuthnEnabled = passwordAuthnEnabled;
   }
   public boolean isWindowsAuthEnabled() {
      return windowsAuthEnabled;
   }
   public void setWindowsAuthEnabled(boolean windowsAuthEnabled) {
      this.windowsAuthEnabled = windowsAuthEnabled;
   }
   public boolean isCertAuthEnabled() {
      return certAuthEnabled;
   }
   public void setCertAuthEnabled(boolean certAuthEnabled) {
      this.certAuthEnabled = certAuthEnabled;
   }
   public ClientCertPolicy getClientCertPolicy() {
      return clientCertPolicy;
   }
   public void setClientCertPolicy(ClientCertPolicy clientCertPolicy) {
      this.clientCertPolicy = clientCertPolicy;
   }
}

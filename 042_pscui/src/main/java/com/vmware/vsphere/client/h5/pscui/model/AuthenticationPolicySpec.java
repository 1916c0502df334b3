/*
 * Holds three on/off flags for the certificate, password and Windows sign-in methods as a JSON
 * body. Unknown incoming properties are ignored, and Jackson names each property after its get/set
 * pair, such as certAuthEnabled.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * REST api representation of auth policy
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown=true)
public class AuthenticationPolicySpec {
   /**
    * Each flag is false when the JSON leaves it out.
    */
   private boolean certAuthEnabled;
   private boolean passwordAuthnEnabled;
   private boolean windowsAuthEnabled;

   public boolean getCertAuthEnabled() {
      return certAuthEnabled;
   }

   public void setCertAuthEnabled(boolean certAuthEnabled) {
      this.certAuthEnabled = certAuthEnabled;
   }

   public boolean getPasswordAuthnEnabled() {
      return passwordAuthnEnabled;
   }

   public void setPasswordAuthnEnabled(boolean passwordAuthnEnabled) {
      this.passwordAuthnEnabled = passwordAuthnEnabled;
   }

   public boolean getWindowsAuthEnabled() {
      return windowsAuthEnabled;
   }

   public void setWindowsAuthEnabled(boolean windowsAuthEnabled) {
      this.windowsAuthEnabled = windowsAuthEnabled;
   }
}

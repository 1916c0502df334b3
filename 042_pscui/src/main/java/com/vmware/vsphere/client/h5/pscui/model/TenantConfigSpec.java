/*
 * Groups a tenant's password, lockout, token and provider settings into one JSON object; unknown
 * incoming properties are ignored.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Representation of settings for a tenant
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TenantConfigSpec {
   /**
    * Every part starts as a new empty object, so the getters return non-null unless a setter is
    * given null. PasswordPolicyMapper and TokenPolicyMapper each replace just one part and leave
    * the others at these defaults.
    */
   private PasswordSpec passwordPolicy = new PasswordSpec();
   private LockoutSpec lockoutPolicy = new LockoutSpec();
   private TokenSpec tokenPolicy = new TokenSpec();
   private DefaultProviderSpec providerPolicy = new DefaultProviderSpec();

   public PasswordSpec getPasswordPolicy() {
      return passwordPolicy;
   }

   public void setPasswordPolicy(PasswordSpec passwordPolicy) {
      this.passwordPolicy = passwordPolicy;
   }

   public LockoutSpec getLockoutPolicy() {
      return lockoutPolicy;
   }

   public void setLockoutPolicy(LockoutSpec lockoutPolicy) {
      this.lockoutPolicy = lockoutPolicy;
   }

   public TokenSpec getTokenPolicy() {
      return tokenPolicy;
   }

   public void setTokenPolicy(TokenSpec tokenPolicy) {
      this.tokenPolicy = tokenPolicy;
   }

   public DefaultProviderSpec getProviderPolicy() {
      return providerPolicy;
   }

   /**
    * Stores the argument as given, null included.
    */
   public void setProviderPolicy(DefaultProviderSpec defaultProviderSpec) {
      providerPolicy = defaultProviderSpec;
   }
}

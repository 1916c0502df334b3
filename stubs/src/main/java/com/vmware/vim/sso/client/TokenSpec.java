// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

import java.util.Collections;
import java.util.Set;

/** What token is asked for: lifetime, delegation, renewal, confirmation and audience. */
public class TokenSpec {
   private final long tokenLifetime;
   private final DelegationSpec delegationSpec;
   private final boolean renewable;
   private final Confirmation confirmation;
   private final Set<String> audienceRestriction;

   private TokenSpec(Builder b) {
      this.tokenLifetime = b.tokenLifetime;
      this.delegationSpec = b.delegationSpec;
      this.renewable = b.renewable;
      this.confirmation = b.confirmation;
      this.audienceRestriction = b.audienceRestriction;
   }

   /** Seconds. */
   public long getTokenLifetime() {
      return tokenLifetime;
   }

   public DelegationSpec getDelegationSpec() {
      return delegationSpec;
   }

   public boolean isRenewable() {
      return renewable;
   }

   public Confirmation getConfirmation() {
      return confirmation;
   }

   public Set<String> getAudienceRestriction() {
      return audienceRestriction;
   }

   public static class Builder {
      private final long tokenLifetime;
      private DelegationSpec delegationSpec;
      private boolean renewable;
      private Confirmation confirmation;
      private Set<String> audienceRestriction = Collections.emptySet();

      /** @param tokenLifetime seconds */
      public Builder(long tokenLifetime) {
         this.tokenLifetime = tokenLifetime;
      }

      public Builder delegationSpec(DelegationSpec delegationSpec) {
         this.delegationSpec = delegationSpec;
         return this;
      }

      public Builder renewable(boolean renewable) {
         this.renewable = renewable;
         return this;
      }

      public Builder confirmation(Confirmation confirmation) {
         this.confirmation = confirmation;
         return this;
      }

      public Builder audienceRestriction(Set<String> audienceRestriction) {
         this.audienceRestriction = audienceRestriction;
         return this;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(this);
      }
   }

   /** Whether the token may be delegated, and the token it acts as, if any. */
   public static class DelegationSpec {
      private final SamlToken actAsToken;
      private final boolean delegable;

      public DelegationSpec(boolean delegable) {
         this(null, delegable);
      }

      public DelegationSpec(SamlToken actAsToken, boolean delegable) {
         this.actAsToken = actAsToken;
         this.delegable = delegable;
      }

      public SamlToken getActAsToken() {
         return actAsToken;
      }

      public boolean isDelegable() {
         return delegable;
      }
   }

   /** NONE: a bearer token, whatever the request's credentials (none set: as the request). */
   public enum Confirmation {
      NONE
   }
}

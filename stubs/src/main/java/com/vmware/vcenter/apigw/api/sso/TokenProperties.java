// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

/** What token is asked for: lifetime (seconds), delegable, renewable. */
public class TokenProperties {
   private final long lifetimeSecs;
   private final boolean delegable;
   private final boolean renewable;

   public TokenProperties(long lifetimeSecs, boolean delegable, boolean renewable) {
      this.lifetimeSecs = lifetimeSecs;
      this.delegable = delegable;
      this.renewable = renewable;
   }

   public long getLifetimeSecs() {
      return lifetimeSecs;
   }

   public boolean isDelegable() {
      return delegable;
   }

   public boolean isRenewable() {
      return renewable;
   }
}

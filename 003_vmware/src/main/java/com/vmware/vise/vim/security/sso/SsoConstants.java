package com.vmware.vise.vim.security.sso;

/**
 * Settings of the SSO tokens the client asks for.
 */
public final class SsoConstants {
   /** How long a user's token is valid: 8 hours. */
   public static final long DEFAULT_SSO_TOKEN_LIFETIME_SECS = 8 * 60 * 60;

   private SsoConstants() {
   }
}

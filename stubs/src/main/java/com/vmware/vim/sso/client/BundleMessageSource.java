// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

import java.util.Locale;

import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.SsoRuntimeException;

/** The user-readable messages of SSO errors in a locale; the stand-in's errors carry their text. */
public class BundleMessageSource {
   private final Locale locale;

   public BundleMessageSource(Locale locale) {
      this.locale = locale;
   }

   public String createMessage(SsoException e) {
      return e.getMessage();
   }

   public String createMessage(SsoRuntimeException e) {
      return e.getMessage();
   }
}

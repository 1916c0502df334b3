package com.vmware.vise.vim.commons.security.internal;

import com.vmware.vise.util.session.SessionUtil;

/**
 * Gives the credentials registry of the current user session (kept in its
 * data).
 */
public final class AuthDataRegistryInternalHelper {
   private static final String SESSION_KEY = AuthDataRegistryInternal.class.getName();

   private AuthDataRegistryInternalHelper() {
   }

   /**
    * @return the session's registry, created when it has none
    */
   public static AuthDataRegistryInternal getAuthDataRegistry() {
      AuthDataRegistryInternal registry = (AuthDataRegistryInternal) SessionUtil.getData(SESSION_KEY);
      if (registry == null) {
         registry = (AuthDataRegistryInternal) SessionUtil.setDataIfAbsent(SESSION_KEY,
               new AuthDataRegistryInternal());
      }
      return registry;
   }
}

package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.UserSession;

/**
 * The state of a {@link VcService}'s connection: the session it holds and the
 * error code of its last connection attempt ("noError" when it is connected).
 */
public class VcServiceConnectionInfo {
   /** The error code of a connected service. */
   public static final String NO_ERROR = "noError";

   private final String _sessionCookie;
   private final UserSession _userSession;
   private final String _errorCode;

   public VcServiceConnectionInfo(String sessionCookie, UserSession userSession, String errorCode) {
      _sessionCookie = sessionCookie;
      _userSession = userSession;
      _errorCode = errorCode;
   }

   /**
    * @return the cookie that carries the session on the server
    */
   public String getSessionCookie() {
      return _sessionCookie;
   }

   public UserSession getUserSession() {
      return _userSession;
   }

   /**
    * @return {@link #NO_ERROR}, or the code of the error that broke the
    *       connection ("connectError", "invalidCredentials", ...)
    */
   public String getErrorCode() {
      return _errorCode;
   }
}

/*
 * Supplies localized messages from the SecurityService resource bundle and builds a UserSession
 * snapshot from the current HTTP session. getUserSession first asks isSessionUsable whether a
 * session exists and is not logging out. It then requires a non-empty USER_NAME entry before it
 * copies the user name, client id, locale and SAML token XML into a new UserSession.
 */
package com.vmware.vsphere.client.security.util;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;

import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Util {
   private static final String RESOURCE_BUNDLE_NAME = "SecurityService";

   private static final Log _logger = LogFactory.getLog(Util.class);

   /**
    * Looks the key up in the SecurityService bundle through this class's class loader and passes
    * params along to ResourceUtil with it.
    */
   public static String getLocalizedString(String key, String... params) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, params,
            Util.class.getClassLoader());
   }

   /**
    * Gets a snapshot of information currently stored in the user session.
    * @return UserSession object or null if user info cannot be retrieved.
    */
   public static UserSession getUserSession() {
      HttpSession session = SessionUtil.getHttpSession();
      // A missing session or one that is logging out yields null rather than an exception, so
      // every caller must handle null.
      if (!isSessionUsable(session)) {
         return null;
      }
      String userName = (String) SessionUtil.getData(
            "USER_NAME", session);
      // A session with no user name, or an empty one, is treated as inactive and also yields null.
      if (StringUtil.isNullOrEmpty(userName)) {
         _logger.info("getUserSession called on an inactive session.");
         return null;
      }
      UserSession userSession = new UserSession();
      userSession.userName = userName;
      session = SessionUtil.getHttpSession();
      userSession.clientId = SessionUtil.getClientId(session);
      Locale locale = ResourceUtil.getLocale();
      // When ResourceUtil reports no locale, userSession.locale is left unset instead of failing.
      if (locale != null) {
         userSession.locale = locale.toString();
      }

      SamlToken samlToken = AuthSessionUtil.getSsoToken(session);
      // Without an SSO token in the session, samlTokenXml is null but the rest of the snapshot is
      // still returned.
      userSession.samlTokenXml = samlToken != null ? samlToken.toXml() : null;
      return userSession;
   }

   /**
    * Checks if the current session is set and is active
    */
   private static boolean isSessionUsable(HttpSession session) {
      if (session == null) {
         _logger.info("getUserSession called on a missing session.");
         return false;
      }
      if (SessionUtil.isLogoutInitiated(session)) {
         _logger.info("getUserSession called on a session that's logging out.");
         return false;
      }
      return true;
   }
}

package com.vmware.vsphere.client.security.util;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;

import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic helpers methods
 */
public class Util {
   private static final String RESOURCE_BUNDLE_NAME = "SecurityService";

   private static final Log _logger = LogFactory.getLog(Util.class);

   /**
    * This methods retrieves localized resources
    * 
    * @param key
    *           the resource key
    * @param keywords
    *           the parameters of the resource
    * @return the localized string
    */
   public static String getLocalizedString(String key, String... keywords) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, keywords,
            Util.class.getClassLoader());
   }

   /**
    * get user session information
    * @return the user session, or null if the session is not usable or inactive
    */
   public static UserSession getUserSession() {
      HttpSession session = SessionUtil.getHttpSession();

      if (!isSessionUsable(session)) {
         return null;
      }

      String userName = (String) SessionUtil.getData("USER_NAME", session);

      if (StringUtils.isEmpty(userName)) {
         _logger.info("getUserSession called on an inactive session.");
         return null;
      }

      UserSession userSession = new UserSession();

      userSession.userName = userName;

      HttpSession httpSession = SessionUtil.getHttpSession();
      userSession.clientId = SessionUtil.getClientId(httpSession);

      Locale locale = ResourceUtil.getLocale();
      if (locale != null) {
         userSession.locale = locale.toString();
      }

      SamlTokenEx tokenEx =
            AuthSessionUtil.getSsoTokenEx(SsoDomainHelper.getLocal(), httpSession);
      userSession.samlTokenXml =
            (tokenEx != null) ? tokenEx.getToken().toXml() : null;

      return userSession;
   }

   /**
    * Returns true if the session is valid and is not logging out.
    * @param session
    *       The session.
    * @return
    *       True if the session is valid.
    */
   private static boolean isSessionUsable(HttpSession session) {
      if (session == null) {
         _logger.info("getUserSession called on a missing session.");
         return false;
      }

      boolean logoutInitiated = SessionUtil.isLogoutInitiated(session);
      if (logoutInitiated) {
         _logger.info("getUserSession called on a session that's logging out.");
         return false;
      }
      return true;
   }
}

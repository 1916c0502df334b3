package com.vmware.vise.util.i18n;

import com.vmware.vise.util.session.SessionUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Localized strings from resource bundles, in the current user's locale.
 */
public final class ResourceUtil {
   /** The session attribute that holds the locale the user chose. */
   private static final String APPLICATION_LOCALE = "applicationLocale";

   private ResourceUtil() {
   }

   /**
    * @return the current user's locale: that of the current request (see
    *       {@link #getLocale(HttpServletRequest)}), else (also on a thread that
    *       took the request on) the one chosen for the session, else the server's
    */
   public static Locale getLocale() {
      HttpServletRequest request = SessionUtil.getHttpRequest();
      if (request != null && !SessionUtil.isHttpRequestTakenOn()) {
         return getLocale(request);
      }
      HttpSession session = SessionUtil.getHttpSession();
      Locale locale = session != null ? sessionLocale(session) : null;
      return locale != null ? locale : Locale.getDefault();
   }

   /**
    * @return the locale the user chose for the session, else the request's
    */
   public static Locale getLocale(HttpServletRequest request) {
      Locale locale = sessionLocale(request.getSession(false));
      return locale != null ? locale : request.getLocale();
   }

   /**
    * @return the locale the text names, e.g. "en_US" or "fr-FR"
    */
   public static Locale parseLocale(String text) {
      if (text == null || text.trim().isEmpty()) {
         return null;
      }
      return Locale.forLanguageTag(text.trim().replace('_', '-'));
   }

   public static String getString(String bundleName, String key) {
      return getString(bundleName, key, null, ResourceUtil.class.getClassLoader());
   }

   public static String getString(String bundleName, String key, ClassLoader classLoader) {
      return getString(bundleName, key, null, classLoader);
   }

   /**
    * @return the bundle's string of the key in the current locale, with the
    *       values filled in; the key itself (the same instance) when the bundle
    *       or the key is missing
    */
   public static String getString(String bundleName, String key, Object[] values,
         ClassLoader classLoader) {
      String pattern;
      try {
         pattern = ResourceBundle.getBundle(bundleName, getLocale(), classLoader).getString(key);
      } catch (MissingResourceException e) {
         return key;
      }
      if (values == null || values.length == 0) {
         return pattern;
      }
      return new MessageFormat(pattern, getLocale()).format(values);
   }

   private static Locale sessionLocale(HttpSession session) {
      if (session == null) {
         return null;
      }
      try {
         Object locale = session.getAttribute(APPLICATION_LOCALE);
         return locale instanceof Locale ? (Locale) locale : null;
      } catch (IllegalStateException e) {
         return null;
      }
   }
}

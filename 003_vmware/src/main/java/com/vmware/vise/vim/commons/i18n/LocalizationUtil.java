package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the manager servers' message catalogs (keys such as
 * {@code vim.fault.X.summary}, task labels, profile labels) in the user's
 * language, read from the resource bundle {@value #BUNDLE}. Arguments fill the
 * catalog's {@code {name}} placeholders by their keys (or {@code {0}} ... by
 * position). A key the catalog lacks gives the key itself.
 */
public final class LocalizationUtil {
   /** The resource bundle of the catalog messages. */
   public static final String BUNDLE = "VimMessages";

   private LocalizationUtil() {
   }

   public static String getLocalizedMessage(String key) {
      return getLocalizedMessage(key, (KeyAnyValue[]) null);
   }

   /**
    * @param args the values of the message's {name} placeholders; may be null
    */
   public static String getLocalizedMessage(String key, KeyAnyValue[] args) {
      String pattern = lookUp(key, ResourceUtil.getLocale());
      return pattern == null ? key : fill(pattern, args);
   }

   /**
    * @param maxLength the longest message returned (a longer one is cut); -1 for
    *       no limit
    */
   public static String getLocalizedMessage(String key, KeyAnyValue[] args, int maxLength) {
      String message = getLocalizedMessage(key, args);
      return maxLength >= 0 && message != null && message.length() > maxLength
            ? message.substring(0, maxLength) : message;
   }

   /**
    * @param args the values of the message's {0}, {1}, ... placeholders; may be
    *       null
    */
   public static String getLocalizedMessage(String key, Object[] args) {
      String pattern = lookUp(key, ResourceUtil.getLocale());
      if (pattern == null) {
         return key;
      }
      return args == null || args.length == 0 ? pattern
            : new MessageFormat(pattern, ResourceUtil.getLocale()).format(args);
   }

   /**
    * @param vcService the server whose catalog holds the key
    * @param defaultMessage the message when the catalog lacks the key
    */
   public static String getLocalizedMessage(VcService vcService, String defaultMessage, String key,
         KeyAnyValue[] args) {
      String pattern = lookUp(key, ResourceUtil.getLocale());
      return pattern == null ? defaultMessage : fill(pattern, args);
   }

   /**
    * @param locale null for the user's
    * @return the message of each key, by key
    */
   public static Map<String, String> getLocalizedMessagesAsMap(String[] keys, Locale locale) {
      Locale messageLocale = locale != null ? locale : ResourceUtil.getLocale();
      Map<String, String> messages = new LinkedHashMap<String, String>();
      for (String key : keys) {
         String message = lookUp(key, messageLocale);
         messages.put(key, message != null ? message : key);
      }
      return messages;
   }

   public static String formatLocalizedDate(Date date) {
      return DateFormat.getDateInstance(DateFormat.MEDIUM, ResourceUtil.getLocale()).format(date);
   }

   public static String formatLocalizedFloat(float value) {
      return NumberFormat.getNumberInstance(ResourceUtil.getLocale()).format(value);
   }

   private static String lookUp(String key, Locale locale) {
      if (key == null) {
         return null;
      }
      try {
         return ResourceBundle.getBundle(BUNDLE, locale, LocalizationUtil.class.getClassLoader())
               .getString(key);
      } catch (MissingResourceException e) {
         return null;
      }
   }

   private static String fill(String pattern, KeyAnyValue[] args) {
      if (args == null) {
         return pattern;
      }
      String message = pattern;
      for (KeyAnyValue arg : args) {
         if (arg != null && arg.key != null) {
            message = message.replace("{" + arg.key + "}", String.valueOf(arg.value));
         }
      }
      return message;
   }
}

package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Does the work of a message key: its id is "com.vmware.vdcs." + project + "." + the key's name
 * with '_' turned into '.', and its text is read from the "messages" bundle in the package of the
 * key's enum ({0}-style arguments). Without a bundle or text the id and arguments are the text.
 */
public class MessageKeysUtil {

   private static final String ID_PREFIX = "com.vmware.vdcs.";
   private static final String BUNDLE_NAME = "messages";

   private final BaseMessageKeys key;
   private final String projectName;

   public MessageKeysUtil(BaseMessageKeys key, String projectName) {
      this.key = key;
      this.projectName = projectName;
   }

   public String getBundleKey() {
      return ID_PREFIX + projectName + "." + key.name().replace('_', '.');
   }

   public String getDefault(Object... args) {
      String pattern = findText();
      if (pattern == null) {
         List<String> texts = toStrings(args);
         return texts.isEmpty() ? getBundleKey() : getBundleKey() + " " + texts;
      }
      return MessageFormat.format(pattern, args);
   }

   public LocalizableMessage getLocalizable(Object... args) {
      return new LocalizableMessage(getBundleKey(), getDefault(args), toStrings(args));
   }

   private String findText() {
      String pkg = key.getClass().getPackage().getName();
      try {
         return ResourceBundle.getBundle(pkg + "." + BUNDLE_NAME, java.util.Locale.ENGLISH,
               key.getClass().getClassLoader()).getString(getBundleKey());
      } catch (MissingResourceException e) {
         return null;
      }
   }

   private static List<String> toStrings(Object... args) {
      List<String> texts = new ArrayList<String>();
      if (args != null) {
         for (Object arg : args) {
            texts.add(String.valueOf(arg));
         }
      }
      return texts;
   }
}

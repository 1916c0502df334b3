package com.vmware.vise.vim.common.vapi.localization;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of vAPI services in the user's language: the catalog's message
 * of the message's id with its arguments, else the service's own text.
 */
public final class VapiLocalizationUtil {
   private VapiLocalizationUtil() {
   }

   public static String getLocalizedMessage(LocalizableMessage message) {
      List<String> args = message.getArgs();
      String localized = LocalizationUtil.getLocalizedMessage(message.getId(),
            args != null ? args.toArray() : null);
      return localized == null || localized.equals(message.getId())
            ? message.getDefaultMessage() : localized;
   }

   public static List<String> getLocalizedMessages(List<LocalizableMessage> messages) {
      List<String> localized = new ArrayList<String>(messages.size());
      for (LocalizableMessage message : messages) {
         localized.add(getLocalizedMessage(message));
      }
      return localized;
   }
}

package com.vmware.vise.vim.i18n;

import com.vmware.vapi.std.errors.Error;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.common.vapi.localization.VapiLocalizationUtil;

import java.util.List;

/**
 * The messages of the platform's manager-server services, from the resource
 * bundle {@value #BUNDLE}.
 */
public final class VimServicesVsphereUtil {
   /** The resource bundle of the messages. */
   public static final String BUNDLE = "VimServicesVsphere";

   private VimServicesVsphereUtil() {
   }

   /**
    * @return the key's message in the user's language; the key when there is
    *       none
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(BUNDLE, key, VimServicesVsphereUtil.class.getClassLoader());
   }

   /**
    * @return the error for the client: the key's message, followed by the
    *       messages of the service's error
    */
   public static Exception buildError(String key, Error error) {
      StringBuilder message = new StringBuilder(getLocalizedString(key));
      List<String> details = error.getMessages() != null
            ? VapiLocalizationUtil.getLocalizedMessages(error.getMessages()) : null;
      if (details != null) {
         for (String detail : details) {
            message.append(' ').append(detail);
         }
      }
      return new Exception(message.toString(), error);
   }
}

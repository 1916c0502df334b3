package com.vmware.vcde.util.vapi;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vcde.localization.BaseMessageKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the standard vAPI errors the libraries throw, carrying one localizable message.
 */
public final class VapiErrorBuilder {

   private VapiErrorBuilder() {
   }

   /**
    * @param errorClass the standard error to build, e.g. InvalidArgument
    * @param key the message
    * @param args the message's arguments
    * @return the error, not thrown
    */
   public static <T extends Error> T build(Class<T> errorClass, BaseMessageKeys key, Object... args) {
      T error;
      try {
         error = errorClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot create error " + errorClass.getName(), e);
      }
      List<LocalizableMessage> messages = new ArrayList<LocalizableMessage>();
      messages.add(key.getLocalizable(args));
      error.setMessages(messages);
      return error;
   }
}

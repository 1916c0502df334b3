// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Builds messages from a resource bundle; the bundle text is a {@link MessageFormat} pattern. */
public class MessageFactory {
   private final ResourceBundle bundle;

   public MessageFactory(ResourceBundle bundle) {
      this.bundle = bundle;
   }

   public Message buildMessage(String id, String... args) {
      String text;
      try {
         text = MessageFormat.format(bundle.getString(id), (Object[]) args);
      } catch (MissingResourceException e) {
         text = "Unknown message " + id + " " + String.join(", ", args);
      }
      return new Message(id, text, args);
   }
}

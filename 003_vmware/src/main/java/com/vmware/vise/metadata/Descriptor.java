package com.vmware.vise.metadata;

import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the metadata descriptors. A title or description written as {@code ${key}} is a
 * message key, replaced by its message in the localized copy.
 */
public abstract class Descriptor implements Cloneable {
   private static final Pattern MESSAGE_KEY = Pattern.compile("\\$\\{(.+)\\}");

   public String name;
   public String title;
   public String description;

   /**
    * @return a copy of this descriptor with its message keys replaced by their messages (the
    *         copy is this descriptor's equal when there is no localizer)
    * @throws MetadataServiceI18nException if a message cannot be read
    */
   public Descriptor buildLocalizedCopy(MessageLocalizer messageLocalizer) {
      Descriptor copy;
      try {
         copy = (Descriptor) clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
      if (messageLocalizer != null) {
         try {
            copy.title = localize(title, messageLocalizer);
            copy.description = localize(description, messageLocalizer);
         } catch (RuntimeException e) {
            throw new MetadataServiceI18nException(e.getMessage(), this);
         }
      }
      return copy;
   }

   private static String localize(String text, MessageLocalizer messageLocalizer) {
      if (text == null) {
         return null;
      }
      Matcher matcher = MESSAGE_KEY.matcher(text);
      if (!matcher.matches()) {
         return text;
      }
      String message = messageLocalizer.getMessage(matcher.group(1));
      return (message == null) ? text : message;
   }
}

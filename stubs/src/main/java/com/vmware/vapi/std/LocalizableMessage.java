// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.std;

import java.util.ArrayList;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

/** A message by id with its arguments, its default (English) text and, where known, its localized text. */
public class LocalizableMessage implements Structure, java.io.Serializable {
   private static final long serialVersionUID = 1L;

   private String id;
   private String defaultMessage;
   private List<String> args = new ArrayList<>();
   private String localized;

   public LocalizableMessage() {
   }

   public LocalizableMessage(String id, String defaultMessage, List<String> args) {
      this.id = id;
      this.defaultMessage = defaultMessage;
      this.args = args;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getDefaultMessage() {
      return defaultMessage;
   }

   public void setDefaultMessage(String defaultMessage) {
      this.defaultMessage = defaultMessage;
   }

   public List<String> getArgs() {
      return args;
   }

   public void setArgs(List<String> args) {
      this.args = args;
   }

   public String getLocalized() {
      return localized;
   }

   public void setLocalized(String localized) {
      this.localized = localized;
   }

   @Override
   public String toString() {
      return id + ": " + defaultMessage;
   }
}

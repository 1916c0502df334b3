// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi;

import java.util.Arrays;

/** A message by id, with its arguments and its text from the message bundle. */
public class Message {
   private final String id;
   private final String defaultMessage;
   private final String[] args;

   public Message(String id, String defaultMessage, String... args) {
      this.id = id;
      this.defaultMessage = defaultMessage;
      this.args = args;
   }

   public String getId() {
      return id;
   }

   public String getDefaultMessage() {
      return defaultMessage;
   }

   public String[] getArgs() {
      return args;
   }

   @Override
   public String toString() {
      return id + " " + Arrays.toString(args) + ": " + defaultMessage;
   }
}

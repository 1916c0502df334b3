// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi;

import java.util.Arrays;

import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;

/** Builds error values of the standard errors. */
public final class ErrorValueFactory {
   private ErrorValueFactory() {
   }

   /** An error of that type id whose {@code messages} field holds the message. */
   public static ErrorValue buildErrorValue(String errorTypeId, Message message) {
      StructValue msg = new StructValue("com.vmware.vapi.std.localizable_message");
      msg.setField("id", new StringValue(message.getId()));
      msg.setField("default_message", new StringValue(message.getDefaultMessage()));
      ListValue args = new ListValue();
      Arrays.stream(message.getArgs()).map(StringValue::new).forEach(args::add);
      msg.setField("args", args);
      ListValue messages = new ListValue();
      messages.add(msg);
      ErrorValue error = new ErrorValue(errorTypeId);
      error.setField("messages", messages);
      return error;
   }
}

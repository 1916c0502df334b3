// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.std.errors;

import java.util.ArrayList;
import java.util.List;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

/** The base of the standard errors: the messages that describe it and optional extra data. */
public class Error extends ApiError implements Structure {
   private static final long serialVersionUID = 1L;

   private List<LocalizableMessage> messages = new ArrayList<>();
   private Structure data;

   public Error() {
   }

   public Error(List<LocalizableMessage> messages, Structure data) {
      this.messages = messages;
      this.data = data;
   }

   public List<LocalizableMessage> getMessages() {
      return messages;
   }

   public void setMessages(List<LocalizableMessage> messages) {
      this.messages = messages;
   }

   public Structure getData() {
      return data;
   }

   public void setData(Structure data) {
      this.data = data;
   }

   @Override
   public String getMessage() {
      return messages == null || messages.isEmpty() ? getClass().getSimpleName()
            : getClass().getSimpleName() + ": " + messages.get(0).getDefaultMessage();
   }
}

package com.vmware.vise.mvc.serialize;

import java.io.IOException;

/**
 * Turns errors into the text the UI shows.
 */
public class ThrowableSerializer {

   /**
    * @return the (localized) message of the error followed by the messages of
    *       its causes that add to it, "; " between them; the error's class name
    *       when nothing has a message
    */
   public String getDetailedFaultMessage(Throwable error) throws IOException {
      StringBuilder sb = new StringBuilder();
      for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
         String message = t.getLocalizedMessage();
         if (message == null || message.isEmpty() || sb.indexOf(message) >= 0) {
            continue;
         }
         if (sb.length() > 0) {
            sb.append("; ");
         }
         sb.append(message);
      }
      if (sb.length() == 0 && error != null) {
         sb.append(error.getClass().getSimpleName());
      }
      return sb.toString();
   }
}

package com.vmware.vise.util.json;

/**
 * JSON helpers.
 */
public final class JsonUtil {
   private JsonUtil() {
   }

   /**
    * @return the text escaped for use inside a JSON string literal
    */
   public static String escape(String text) {
      // Null gives null, not an empty string.
      if (text == null) {
         return null;
      }
      // The extra room only presizes the builder for a few escapes; it grows as needed.
      StringBuilder sb = new StringBuilder(text.length() + 8);
      for (char c : text.toCharArray()) {
         switch (c) {
            case '"':
               sb.append("\\\"");
               break;
            case '\\':
               sb.append("\\\\");
               break;
            case '\n':
               sb.append("\\n");
               break;
            case '\r':
               sb.append("\\r");
               break;
            case '\t':
               sb.append("\\t");
               break;
            case '\b':
               sb.append("\\b");
               break;
            case '\f':
               sb.append("\\f");
               break;
            default:
               if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                  sb.append(String.format("\\u%04x", (int) c));
               } else {
                  sb.append(c);
               }
         }
      }
      return sb.toString();
   }
}

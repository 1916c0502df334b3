/*
 * Accepts a name only if, after escaping "%", "/" and "\", it has 1 to 80 characters and 1 to 214
 * UTF-8 bytes.
 */
package com.vmware.vsphere.client.commonservice.util;

import java.nio.charset.Charset;

public class NameValidationUtil {
   
   private static final int NAME_MAX_CHAR_LENGTH = 80;
   private static final int NAME_MAX_BYTE_LENGTH = 214;

   public static boolean validateCharLength(String name) {
      int charLen = convertSpecialChars(name).length();
      return (charLen > 0 && charLen <= NAME_MAX_CHAR_LENGTH);
   }

   public static boolean validateByteLength(String name) {
      name = convertSpecialChars(name);
      int byteLen = name.getBytes(Charset.forName("UTF-8")).length;
      return (byteLen > 0 && byteLen <= NAME_MAX_BYTE_LENGTH);
   }
   
   public static String convertSpecialChars(String name) {
      // "%" is escaped first so the "%" added by the later escapes is not escaped a second time;
      // "a/b" becomes "a%2fb", five characters.
      return name.replace("%", "%25").replace("/", "%2f").replace("\\", "%2c");
   }
   
   public static boolean validate(String name) {
      boolean isValidCharLength = NameValidationUtil.validateCharLength(name);
      if (!isValidCharLength) {
         return false;
      }
   
      // This runs only after the character check passes; 80 three-byte characters pass that check
      // but come to 240 bytes and fail here.
      boolean isValidByteLength = NameValidationUtil.validateByteLength(name);
      if (!isValidByteLength) {
         return false;
      }

      return true;
   }
}

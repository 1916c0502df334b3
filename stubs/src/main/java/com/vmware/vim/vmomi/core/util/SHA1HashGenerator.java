// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-1 of a text as lower-case hex, to log secrets such as session ids without showing them. */
public final class SHA1HashGenerator {

   private SHA1HashGenerator() {
   }

   public static String generate(String text) {
      if (text == null) {
         return null;
      }
      try {
         StringBuilder sb = new StringBuilder();
         for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
         }
         return sb.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client.util.codec;

/** Base64 text (the decoder also reads the URL-safe alphabet and lines). */
public final class Base64 {
   private Base64() {
   }

   public static byte[] decodeBase64(String text) {
      if (text == null) {
         return null;
      }
      String clean = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
      return java.util.Base64.getDecoder().decode(clean);
   }

   /** URL-safe Base64 without padding. */
   public static String encodeBase64URLSafeString(byte[] data) {
      return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.client.exception;

/** The server's certificate is not trusted; the content is the certificate (Base64 DER). */
public class InvalidSslCertificateException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final String content;

   public InvalidSslCertificateException(String message, String content) {
      super(message, null);
      this.content = content;
   }

   public String getContent() {
      return content;
   }
}

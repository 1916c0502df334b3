package com.vmware.vise.vim.http.transport.util;

import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of the handlers that pass files between the browser and the servers.
 */
public final class FileRequestHandlerUtil {
   private FileRequestHandlerUtil() {
   }

   /**
    * @return a socket factory that trusts the servers the keystore service's
    *       trust store validates
    */
   public static SSLSocketFactory getSSLSocketFactory(KeystoreService keystoreService)
         throws GeneralSecurityException {
      TrustManagerFactory factory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(keystoreService.getKeyStore());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, factory.getTrustManagers(), null);
      return context.getSocketFactory();
   }

   /**
    * Answers with the status and the message as text.
    */
   public static void returnResponse(HttpServletResponse response, int status, String message)
         throws IOException {
      response.setStatus(status);
      response.setContentType("text/plain;charset=UTF-8");
      response.getWriter().write(message);
      response.getWriter().flush();
   }

   /**
    * Answers with an internal error and the message.
    */
   public static void returnError(HttpServletResponse response, String message) throws IOException {
      returnResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
   }
}

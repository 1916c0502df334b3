/*
 * Forwards an HTTP POST body, such as an uploaded file, to an HTTPS endpoint found for the vCenter
 * service named by the "vc_service_guid" request parameter. handleRequest sends POST to doPost and
 * answers 404 to any other method. doPost resolves the target URL with getURL and opens a
 * connection with createConnection, which trusts the keystore service's certificates. It then
 * streams the request body across in 1 MB pieces and maps the endpoint's reply to 200 or 500.
 * setKeystoreService must be called before the first POST, because getSSLSocketFactory reads that
 * field.
 */
package com.vmware.vsphere.client.h5.autodeploy.fileUpload;

import com.google.common.base.Preconditions;
import com.vmware.vise.util.http.HttpUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.autodeploy.connection.EndpointLocator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.springframework.web.HttpRequestHandler;

public class FileUploadRequestHandler implements HttpRequestHandler {
   private static final Log _logger = LogFactory.getLog(FileUploadRequestHandler.class);
   /**
    * Equals 1024 * 1024 bytes, the size doPost and createConnection use as literals for the copy
    * buffer and the chunk size.
    */
   private static final int ONE_MB = 1048576;
   private static final String VC_SERVICE_GUID_PARAM = "vc_service_guid";
   private final EndpointLocator _endpointLocatior;
   /**
    * Supplies the trust store for outgoing TLS connections; it stays null until the setter runs.
    */
   private KeystoreService _keystoreService;

   public FileUploadRequestHandler(EndpointLocator endpointLocatior) {
      this._endpointLocatior = endpointLocatior;
   }

   public void setKeystoreService(KeystoreService keystoreService) {
      this._keystoreService = keystoreService;
   }

   public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      String httpMethod = request.getMethod();
      if (httpMethod.equalsIgnoreCase("POST")) {
         doPost(request, response);
      } else {
         // A GET, for example, gets 404 with the body "GET requests not supported."
         response.setStatus(404);
         response.setContentType("text/plain");

         PrintWriter printWriter = response.getWriter();
         // Closes the writer after printing; if printing threw, any error from close is attached
         // as suppressed so the first error is the one rethrown.
         Throwable primaryError = null;

         try {
            printWriter.print(httpMethod + " requests not supported.");
         } catch (Throwable e) {
            primaryError = e;
            throw e;
         } finally {
            if (printWriter != null) {
               if (primaryError != null) {
                  try {
                     printWriter.close();
                  } catch (Throwable closeError) {
                     primaryError.addSuppressed(closeError);
                  }
               } else {
                  printWriter.close();
               }
            }

         }
      }

   }

   // Builds a socket factory that trusts the certificates held by the keystore service.
   private SSLSocketFactory getSSLSocketFactory() throws Exception {
      KeyStore.getInstance(KeyStore.getDefaultType());
      // Server certificates are checked against the keystore service's store instead of the JVM
      // default trust store.
      SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(this._keystoreService.getKeyStore()).build();
      SSLSocketFactory socketFactory = sslcontext.getSocketFactory();
      return socketFactory;
   }

   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String vcServiceGuid = request.getParameter("vc_service_guid");
      URL url = null;

      try {
         // A missing parameter or an unknown endpoint makes Preconditions throw
         // NullPointerException; the generic catch turns that into a 500 reply.
         url = this.getURL(vcServiceGuid);
      } catch (Exception e) {
         String errorMessage = "Failed to retrieve url.";
         _logger.error(errorMessage, e);
         this.returnError(response, errorMessage);
         return;
      }

      HttpsURLConnection connection = null;

      try {
         Map<String, String> requestHeaders = HttpUtil.getRequestHeaders(request, new String[]{"Content-Type"});
         String contentType = (String)requestHeaders.get("Content-Type");
         // An endpoint with an http URL fails the cast to HttpsURLConnection inside
         // createConnection, and that ends here as a 500 reply as well.
         connection = this.createConnection(url, contentType, request.getContentLength());
      } catch (Exception e) {
         String errorMessage = "Failed to create connection to url: " + url;
         _logger.error(errorMessage, e);
         this.returnError(response, errorMessage);
         return;
      }

      try {
         ServletInputStream inputStream = request.getInputStream();
         Throwable inputError = null;

         try {
            // Asking for the output stream is what actually connects, using the streaming mode
            // chosen in createConnection.
            OutputStream destinationStream = connection.getOutputStream();
            Throwable outputError = null;

            try {
               byte[] buffer = new byte[1048576];

               int length;
               // Reads until read returns -1 at end of stream, flushing after each write; a 2.5 MB
               // body, for example, goes out as writes of 1 MB, 1 MB and 0.5 MB.
               for(length = 0; (length = inputStream.read(buffer)) > 0; destinationStream.flush()) {
                  destinationStream.write(buffer, 0, length);
               }
            } catch (Throwable e) {
               outputError = e;
               throw e;
            } finally {
               if (destinationStream != null) {
                  if (outputError != null) {
                     try {
                        destinationStream.close();
                     } catch (Throwable closeError) {
                        outputError.addSuppressed(closeError);
                     }
                  } else {
                     destinationStream.close();
                  }
               }

            }
         } catch (Throwable e) {
            inputError = e;
            throw e;
         } finally {
            if (inputStream != null) {
               if (inputError != null) {
                  try {
                     inputStream.close();
                  } catch (Throwable closeError) {
                     inputError.addSuppressed(closeError);
                  }
               } else {
                  inputStream.close();
               }
            }

         }
      } catch (IOException e) {
         String errorMessage = "Failed to transfer data to url: " + url;
         _logger.error(errorMessage, e);
         this.returnError(response, errorMessage);
         return;
      }

      int responseCode;
      try {
         // Reading the status finishes the upstream request; if that throws, the connection is
         // dropped and the IOException leaves doPost without a reply being written.
         responseCode = connection.getResponseCode();
      } catch (IOException e) {
         connection.disconnect();
         throw e;
      }
      // Only an exact 200 counts as success; any other status, 201 included, goes to the error
      // branch.
      if (responseCode == 200) {
         connection.disconnect();
         response.setStatus(200);
         response.setContentType("text/plain");

         PrintWriter printWriter = response.getWriter();
         Throwable primaryError = null;

         try {
            printWriter.print("File uploaded successfully.");
         } catch (Throwable e) {
            primaryError = e;
            throw e;
         } finally {
            if (printWriter != null) {
               if (primaryError != null) {
                  try {
                     printWriter.close();
                  } catch (Throwable closeError) {
                     primaryError.addSuppressed(closeError);
                  }
               } else {
                  printWriter.close();
               }
            }

         }
      } else {
         // The reason phrase is read before disconnect, because it comes from the open connection.
         String responseMessage = connection.getResponseMessage();
         connection.disconnect();
         _logger.error(String.format("HTTP POST to url: %s failed with status code: %s and response message: %s", url, responseCode, responseMessage));
         // The client always gets 500, with the upstream message as the body, whatever the
         // upstream status was.
         this.returnError(response, responseMessage);
      }

   }

   private void returnError(HttpServletResponse response, String errorMessage) throws IOException {
      // Every failure path in doPost ends here, so clients see only 500 with a plain-text message.
      response.setStatus(500);
      response.setContentType("text/plain");
      PrintWriter printWriter = response.getWriter();
      Throwable primaryError = null;

      try {
         printWriter.print(errorMessage);
      } catch (Throwable e) {
         primaryError = e;
         throw e;
      } finally {
         if (printWriter != null) {
            if (primaryError != null) {
               try {
                  printWriter.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               printWriter.close();
            }
         }

      }

   }

   private URL getURL(String vcServiceGuid) throws MalformedURLException {
      Preconditions.checkNotNull(vcServiceGuid, "VC service GUID is null.");
      VcService vcService = VimSessionUtil.getService(vcServiceGuid);
      // The endpoint locator maps the service to a URI; a null result fails the check below and
      // never reaches toURL.
      URI endPointURI = this._endpointLocatior.getEndpoint(vcService);
      Preconditions.checkNotNull(endPointURI, "Endpoint cannot be found for VC service GUID: " + vcServiceGuid);
      // toURL needs an absolute URI; a relative one throws IllegalArgumentException, which
      // doPost's generic catch also reports as 500.
      return endPointURI.toURL();
   }

   private HttpsURLConnection createConnection(URL url, String contentType, int contentLength) throws Exception {
      HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
      // The socket factory is rebuilt on every call, so it uses whatever store the keystore
      // service returns at that moment.
      connection.setSSLSocketFactory(this.getSSLSocketFactory());
      connection.setRequestMethod("POST");
      // Output must be enabled before getOutputStream, or the request body cannot be written.
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestProperty("Content-Type", contentType);
      // getContentLength returns -1 when the length is unknown. A known length such as 5000 is
      // sent as a fixed Content-Length, and the body must then be exactly that many bytes. An
      // unknown length switches to chunked transfer in 1 MB chunks.
      if (contentLength > -1) {
         connection.setFixedLengthStreamingMode(contentLength);
      } else {
         connection.setChunkedStreamingMode(1048576);
      }

      return connection;
   }
}

package com.vmware.vsphere.client.autodeploy.fileUpload;

import com.google.common.base.Preconditions;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.autodeploy.connection.EndpointLocator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;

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

/**
 * This class is responsible for handling the http POST request with an uploaded file
 * by redirecting it to the endpoint of the given VC service.
 */
public class FileUploadRequestHandler implements HttpRequestHandler{

   private static final Log _logger = LogFactory.getLog(FileUploadRequestHandler.class);

   /**
    * 1 MB expressed in bytes.
    */
   private static final int ONE_MB = 1048576;

   /**
    * The name of the parameter which contains the VC service guid.
    */
   private static final String VC_SERVICE_GUID_PARAM = "vc_service_guid";

   private final EndpointLocator _endpointLocatior;
   /**
    * Set through the setter, not the constructor. If it is still null, the first POST fails while
    * creating the connection and gets a 500.
    */
   private KeystoreService _keystoreService;

   public FileUploadRequestHandler(EndpointLocator endpointLocatior) {
      _endpointLocatior = endpointLocatior;
   }

   public void setKeystoreService(KeystoreService keystoreService) {
      _keystoreService = keystoreService;
   }

   /**
    * Handles HTTP POST request with an uploaded file and redirects it to the endpoint
    * of the VC service, where the actual file upload takes place.
    */
   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException {
      final String httpMethod = request.getMethod();
      // Only POST is forwarded, matched case-insensitively. Every other method gets a 404 with a
      // plain-text note naming the method.
      if (httpMethod.equalsIgnoreCase("POST")) {
         doPost(request, response);
      } else {
         response.setStatus(HttpServletResponse.SC_NOT_FOUND);
         response.setContentType("text/plain");
         try (PrintWriter printWriter = response.getWriter();) {
            printWriter.print(httpMethod + " requests not supported.");
         }
      }
   }

   /**
    * Creates SSLSocketFactory object with {@link KeystoreService}'s keyStore.
    * @return SSLSocketFactory
    * @throws Exception
    */
   private SSLSocketFactory getSSLSocketFactory() throws Exception {
      KeyStore.getInstance(KeyStore.getDefaultType());

      // Trust comes only from the keystore service's store, so the endpoint's certificate must
      // verify against it. No client key is presented.
      SSLContext sslcontext = SSLContexts.custom()
            .loadTrustMaterial(_keystoreService.getKeyStore())
            .build();

      SSLSocketFactory socketFactory = sslcontext.getSocketFactory();
      return socketFactory;
   }

   /**
    * Handles the HTTP POST request with an uploaded file and redirects it directly to
    * the endpoint of the VC service, without saving the file locally.
    * @param request
    * @param response
    * @throws IOException
    */
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
   throws IOException {
      // A missing parameter is null here and ends in the "Failed to retrieve url." 500 response.
      String vcServiceGuid = request.getParameter(VC_SERVICE_GUID_PARAM);
      URL url = null;
      HttpsURLConnection connection = null;

      // Each stage writes its own 500 response and returns, so the response is written at most
      // once.
      try {
         url = getURL(vcServiceGuid);
      } catch(Exception e) {
         String errorMessage = "Failed to retrieve url.";
         _logger.error(errorMessage, e);
         returnError(response, errorMessage);
         return;
      }

      try {
         connection = createConnection(url, request.getContentType(), request.getContentLength());
      } catch(Exception e) {
         String errorMessage = "Failed to create connection to url: " + url;
         _logger.error(errorMessage, e);
         returnError(response, errorMessage);
         return;
      }

      // openConnection does not contact the server; the connection opens on getOutputStream, so an
      // unreachable endpoint is reported as a transfer failure. In fixed-length mode, a body
      // shorter than the declared length makes the close throw, which is also reported here.
      try (ServletInputStream inputStream = request.getInputStream();
            OutputStream output = connection.getOutputStream()) {
         // Copies in 1 MB (1024 x 1024 byte) slices. With the flush below, at most one slice is
         // held before it is sent upstream.
         byte buffer[] = new byte[ONE_MB];

         int len = 0;
         while ((len = inputStream.read(buffer)) > 0) {
            output.write(buffer, 0, len);
            output.flush();
         }
      } catch(IOException e) {
         String errorMessage = "Failed to transfer data to url: " + url;
         _logger.error(errorMessage, e);
         returnError(response, errorMessage);
         return;
      }

      // Get server response.
      try {
         int responseCode = connection.getResponseCode();
         // Only 200 counts as success. Any other status, including other 2xx codes, is relayed as a
         // 500 with the upstream status message.
         if(responseCode == HttpServletResponse.SC_OK) {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/plain");

            try (PrintWriter printWriter = response.getWriter();) {
               printWriter.print("File uploaded successfully.");
            }
         } else {
            String responseMessage = connection.getResponseMessage();
            _logger.error(String.format("HTTP POST to url: %s failed with status code: %s and response message: %s",
                  url, responseCode, responseMessage));
            returnError(response, responseMessage);
         }
      } finally {
         connection.disconnect();
      }
   }

   /**
    * Sets a generic error response with the passed errorMessage.
    * @param response
    * @param errorMessage
    * @throws IOException
    */
   private void returnError(HttpServletResponse response, String errorMessage) throws IOException {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      response.setContentType("text/plain");

      try (PrintWriter printWriter = response.getWriter();) {
         printWriter.print(errorMessage);
      }
   }

   /**
    * Creates the URL where the file will be uploaded.
    * @param vcServiceGuid
    * @return URL
    * @throws MalformedURLException
    */
   private URL getURL(String vcServiceGuid) throws MalformedURLException {
      // A null GUID throws NullPointerException, which doPost reports as a URL retrieval failure.
      Preconditions.checkNotNull(vcServiceGuid, "VC service GUID is null.");
      VcService vcService = VimSessionUtil.getService(vcServiceGuid);
      URI endPointURI = _endpointLocatior.getEndpoint(vcService);

      Preconditions.checkNotNull(
            endPointURI, "Endpoint cannot be found for VC service GUID: " + vcServiceGuid);

      return endPointURI.toURL();
   }

   /**
    * Creates and returns a new HttpsURLConnection with the passed URL and parameters.
    * When the content length is unknown, chunked streaming with a chunk size of 1MB is used.
    * @param url
    * @param contentType
    * @param contentLength
    * @return HttpsURLConnection
    * @throws Exception
    */
   private HttpsURLConnection createConnection(URL url, String contentType, int contentLength)
   throws Exception {
      // The cast requires an https endpoint. Any other scheme throws ClassCastException, which is
      // reported as a connection failure.
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      connection.setSSLSocketFactory(getSSLSocketFactory());
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestProperty("Content-Type", contentType);

      // getContentLength returns -1 when the length is unknown or exceeds Integer.MAX_VALUE. Such
      // bodies are sent in 1 MB chunks instead.
      if(contentLength > -1) {
         connection.setFixedLengthStreamingMode(contentLength);
      } else {
         connection.setChunkedStreamingMode(ONE_MB);
      }

      return connection;
   }
}

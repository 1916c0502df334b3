/*
 * Forwards the body of a POST or PUT request to an HTTPS address named by the request's "url"
 * parameter, relaying only the outcome back to the caller. handleRequest filters the method, then
 * doRequest runs three stages in order: it checks the target against the servers of the current
 * user session and opens the connection, copies the body in buffer-sized chunks, and reads the
 * remote status. A failure at any stage logs the cause, writes a localized error to the response
 * and ends the request. The two services must be injected through their setters before the first
 * request.
 */
package com.vmware.vsphere.client.h5.admin.controllers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.http.HttpUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.http.transport.util.FileRequestHandlerUtil;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.HttpRequestHandler;

/**
 * Streams request data retrieved from the HTTP requests coming with POST or PUT method, to a URL
 * specified by the "url" parameter of the incoming HTTP request, to which a POST/PUT HTTP request is sent. The
 * URL must be on a manager server of the user's session (host and port of its service URL), which hands out
 * the upload addresses. The Content-Type header of the incoming request is forwarded.
 */
public class ContentLibraryUploadHandler implements HttpRequestHandler {

   private static final Log _logger = LogFactory.getLog(ContentLibraryUploadHandler.class);
   /**
    * Equals 1024 * 1024; used as the default copy buffer size and as the chunk length for chunked
    * streaming.
    */
   private static final int ONE_MB = 1048576;
   private static final String URL_PARAM = "url";

   // Currently only POST and PUT are supported
   ImmutableList<String> supportedMethods = ImmutableList.of(HttpMethod.POST.toString(),
         HttpMethod.PUT.toString());

   /**
    * Supplies the SSL socket factory used for the outgoing connection.
    */
   private KeystoreService _keystoreService;

   public void setKeystoreService(KeystoreService keystoreService) {
      _keystoreService = keystoreService;
   }

   private UserSessionService _userSessionService;

   public void setUserSessionService(UserSessionService userSessionService) {
      _userSessionService = userSessionService;
   }

   /**
    * The size of internal buffer used for reading data from the request input stream and writing data to URL connection
    * output stream.
    */
   private int _bufferSizeInBytes = ONE_MB;

   /**
    * Takes effect for later requests only, since each request allocates its own buffer from this
    * value.
    */
   public void setBufferSizeInBytes(int bufferSizeInBytes) {
      this._bufferSizeInBytes = bufferSizeInBytes;
   }

   /** {@inheritDoc} */
   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
         IOException {
      String httpMethod = request.getMethod();
      // The match is exact and case-sensitive against "POST" and "PUT".
      if (supportedMethods.contains(httpMethod)) {
         doRequest(request, response);
      } else {
         FileRequestHandlerUtil.returnResponse(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, httpMethod
               + " request method is not supported.");
      }
   }

   protected void doRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
      HttpsURLConnection connection = null;
      URL url = null;
      try {
         String urlParam = request.getParameter(URL_PARAM);
         // checkArgument throws IllegalArgumentException, which the catch below turns into a
         // connection-failed error for a missing or empty parameter.
         Preconditions.checkArgument(!StringUtil.isNullOrEmpty(urlParam));

         // A malformed address throws MalformedURLException, an IOException, which is caught
         // below.
         url = new URL(urlParam);
         // Rejects any target whose host and port do not match a session server, whatever its
         // path.
         Preconditions.checkArgument(isSessionServer(url));

         // A non-HTTPS address such as an http one yields a ClassCastException in
         // createConnection, which the catch below handles.
         connection = createConnection(url, request, FileRequestHandlerUtil.getSSLSocketFactory(_keystoreService));
      } catch (IllegalArgumentException | ClassCastException | IOException | GeneralSecurityException e) {
         String message = VimServicesVsphereUtil.getLocalizedString("FileUpload.error.connectionFailed");
         // url is still null if parsing failed, so the logged message then shows "null" as the
         // URL.
         String errorMessage = createErrorMessage(message, url);

         logAndReturnError(response, e, errorMessage, message);
         return;
      }

      // Stream the data from request input stream to URL connection output stream
      byte[] buffer = new byte[_bufferSizeInBytes];
      try (ServletInputStream inputStream = request.getInputStream();
            OutputStream output = connection.getOutputStream();) {
         int len = 0;
         // Stops at end of stream (-1); for example, a 2.5 MB body with the default buffer is sent
         // as two 1 MB writes and one 0.5 MB write. Flushing after each write pushes every chunk
         // on at once.
         while ((len = ((InputStream) inputStream).read(buffer)) > 0) {
            output.write(buffer, 0, len);
            output.flush();
         }
      } catch (IOException e) {
         String message = VimServicesVsphereUtil.getLocalizedString("FileUpload.error.dataTransferFailed");
         String errorMessage = createErrorMessage(message, url);

         logAndReturnError(response, e, errorMessage, message);
         return;
      }

      // Send request and get response from URL connection
      try {
         // Must run after the try-with-resources above has closed the output stream; it completes
         // the request and blocks until the remote reply arrives.
         int responseCode = connection.getResponseCode();
         // Any 2xx code, such as 201 or 204, is reported to the caller as 200, while a 3xx such as
         // 302 takes the error branch.
         if (responseCode >= HttpServletResponse.SC_OK
               && responseCode < HttpServletResponse.SC_MULTIPLE_CHOICES) {
            FileRequestHandlerUtil.returnResponse(response, HttpServletResponse.SC_OK,
                  VimServicesVsphereUtil.getLocalizedString("FileUpload.success.response"));
         } else {
            String responseMessage = connection.getResponseMessage();
            String messageFormat = VimServicesVsphereUtil
                  .getLocalizedString("FileUpload.error.urlConnectionFailed");
            String errorMessage = String.format(messageFormat, url, responseCode, responseMessage);

            // No exception is passed, so no stack trace is logged, and the same text carrying the
            // code and message is both logged and returned.
            logAndReturnError(response, /* exception */ null, errorMessage, errorMessage);
         }
      } catch (IOException e) {
         String message = VimServicesVsphereUtil.getLocalizedString("FileUpload.error.serverResponse");
         String errorMessage = createErrorMessage(message, url);

         logAndReturnError(response, e, errorMessage, message);
      }
   }

   /** @return whether the URL has the host and port of a manager server of the user's session */
   private boolean isSessionServer(URL url) throws IOException {
      UserSession userSession = _userSessionService.getUserSession();
      if (userSession != null && userSession.serversInfo != null) {
         for (ServerInfo serverInfo : userSession.serversInfo) {
            // Servers with no service URL are skipped. A malformed service URL throws
            // MalformedURLException up to doRequest's catch.
            URL serviceUrl = serverInfo.serviceUrl == null ? null : new URL(serverInfo.serviceUrl);
            // Hosts are compared case-insensitively, and the scheme is not compared.
            if (serviceUrl != null && serviceUrl.getHost().equalsIgnoreCase(url.getHost())
                  && getPort(serviceUrl) == getPort(url)) {
               return true;
            }
         }
      }
      return false;
   }

   private static int getPort(URL url) {
      return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
   }

   /** Appends the specified URL to the message */
   private String createErrorMessage(String message, URL url) {
      String errorMessageTemplate = "%s URL: %s";

      return String.format(errorMessageTemplate, message, url);
   }

   /** Logs an error and returns it with the specified message */
   private void logAndReturnError(HttpServletResponse response, Exception e, String errorMessage,
         String responseErrorMessage) throws IOException {
      String messageFormat = VimServicesVsphereUtil.getLocalizedString("FileUpload.error.responseMessage");
      // The log receives errorMessage, which includes the URL, while the client receives only the
      // localized wrapper around responseErrorMessage.
      responseErrorMessage = String.format(messageFormat, responseErrorMessage);

      _logger.error(errorMessage, e);
      FileRequestHandlerUtil.returnError(response, responseErrorMessage);
   }

   private static HttpsURLConnection createConnection(URL url, HttpServletRequest request, SSLSocketFactory sslSocketFactory)
         throws IOException {
      // The cast fails with ClassCastException for any scheme other than https.
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      connection.setSSLSocketFactory(sslSocketFactory);
      connection.setRequestMethod(request.getMethod());
      connection.setDoOutput(true);
      connection.setDoInput(true);

      Map<String, String> requestHeaders = HttpUtil.getRequestHeaders(request,
            new String[] { HttpHeaders.CONTENT_TYPE });
      String contentType = requestHeaders.get(HttpHeaders.CONTENT_TYPE);
      connection.setRequestProperty(HttpHeaders.CONTENT_TYPE, contentType);

      long contentLength = getContentLength(request);
      // A known length enables fixed-length streaming, so the body is not held in memory.
      // Otherwise the body is sent in 1 MB chunks.
      if (contentLength > -1) {
         connection.setRequestProperty(HttpHeaders.CONTENT_LENGTH, String.valueOf(contentLength));
         connection.setFixedLengthStreamingMode(contentLength);
      } else {
         connection.setChunkedStreamingMode(ONE_MB);
      }
      return connection;
   }

   private static long getContentLength(HttpServletRequest request) {
      String contentLengthHeader = request.getHeader(HttpHeaders.CONTENT_LENGTH);
      try {
         // A missing header (null) or text such as "abc" throws NumberFormatException and gives
         // -1. A value such as "-5" parses to -5, which also fails the check above and leads to
         // chunked mode.
         return Long.parseLong(contentLengthHeader);
      } catch (NumberFormatException e) {
         return -1;
      }
   }

}

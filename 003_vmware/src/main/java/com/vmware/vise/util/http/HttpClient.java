package com.vmware.vise.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends HTTP(S) GET requests. The TLS settings (socket factory with its trust
 * store, host name check) and the timeouts are given by whoever builds it.
 * <p>
 * A failed request (an error status or an I/O error) throws an
 * UncheckedIOException, or gives null when the client ignores errors.
 * Not for concurrent use: {@link #getContentLength()} tells about the last
 * response.
 */
public class HttpClient {
   private final SSLSocketFactory _socketFactory;
   private final HostnameVerifier _hostnameVerifier;
   private final int _connectTimeoutMillis;
   private final int _readTimeoutMillis;
   private final boolean _ignoreErrors;
   private long _contentLength = -1;

   /**
    * @param socketFactory the TLS socket factory, null for the default one
    * @param hostnameVerifier the host name check, null for the default one
    * @param connectTimeoutMillis 0 for none
    * @param readTimeoutMillis 0 for none
    * @param ignoreErrors whether a failed request (an error status or an I/O
    *       error) gives null instead of an exception
    */
   public HttpClient(SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier,
         int connectTimeoutMillis, int readTimeoutMillis, boolean ignoreErrors) {
      _socketFactory = socketFactory;
      _hostnameVerifier = hostnameVerifier;
      _connectTimeoutMillis = connectTimeoutMillis;
      _readTimeoutMillis = readTimeoutMillis;
      _ignoreErrors = ignoreErrors;
   }

   /**
    * The params are settings of the HTTP client library for the request; they
    * are not sent.
    *
    * @return the response body as UTF-8 text
    */
   public String executeMethod(String url, Map<String, String> params,
         Map<String, String> headers) {
      byte[] body = executeMethodResponseAsBytes(url, params, headers);
      return body != null ? new String(body, StandardCharsets.UTF_8) : null;
   }

   public byte[] executeMethodResponseAsBytes(String url, Map<String, String> params,
         Map<String, String> headers) {
      InputStream in = executeMethodResponseAsStream(url, params, headers);
      if (in == null) {
         return null;
      }
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         int n;
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
         return out.toByteArray();
      } catch (IOException e) {
         if (_ignoreErrors) {
            return null;
         }
         throw new UncheckedIOException(e);
      } finally {
         try {
            in.close();
         } catch (IOException e) {
            // the body was read
         }
      }
   }

   /**
    * @return the response body; the caller closes it
    */
   public InputStream executeMethodResponseAsStream(String url, Map<String, String> params,
         Map<String, String> headers) {
      _contentLength = -1;
      try {
         HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
         if (connection instanceof HttpsURLConnection) {
            if (_socketFactory != null) {
               ((HttpsURLConnection) connection).setSSLSocketFactory(_socketFactory);
            }
            if (_hostnameVerifier != null) {
               ((HttpsURLConnection) connection).setHostnameVerifier(_hostnameVerifier);
            }
         }
         connection.setConnectTimeout(_connectTimeoutMillis);
         connection.setReadTimeout(_readTimeoutMillis);
         connection.setRequestMethod("GET");
         if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
               connection.setRequestProperty(header.getKey(), header.getValue());
            }
         }
         int status = connection.getResponseCode();
         if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            throw new IOException("HTTP status " + status + " from " + url);
         }
         _contentLength = connection.getContentLengthLong();
         return connection.getInputStream();
      } catch (IOException e) {
         if (_ignoreErrors) {
            return null;
         }
         throw new UncheckedIOException(e);
      }
   }

   /**
    * @return the length of the last response body, -1 when unknown
    */
   public long getContentLength() {
      return _contentLength;
   }
}

/*
 * Builds the Apache pieces that HttpClientSession needs, and offers stream helpers.
 * createSchemeRegistry turns a configuration into a TLS 1.2 context, a host name verifier and the
 * restricted-cipher socket factory, then registers schemes. createClient applies socket parameters
 * to a DefaultHttpClient over a given connection manager. The stream helpers copy, drain or close
 * streams in 16 KB reads; the drain and close helpers log failures instead of throwing.
 */
package com.vmware.vsphere.vcde.http.httpclient;

import com.vmware.vsphere.vcde.http.apache.Apache4xRestrictedCipherSSLSocketFactory;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientUtil {

   private static final Logger logger = LoggerHelper.getLogger(HttpClientUtil.class.getName());

   private static final int BUF_SIZE = 16 * 1024; // 16K
   private static final String RANDOM_ALGORITHM = "SHA1PRNG";

   /**
    * Initializes a TLS 1.2 context with null key managers, the single given trust manager and a
    * SHA1PRNG random source. Both checked exceptions are rethrown as RuntimeException.
    */
   private static SSLContext createSslContext(TrustManager trustManager) {
      assert trustManager != null;
      try {
         SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
         sslContext.init(null, new TrustManager[] { trustManager }, SecureRandom.getInstance(RANDOM_ALGORITHM));
         return sslContext;
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      } catch (KeyManagementException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * When strict checking is set, host names are checked with the browser-compatible verifier;
    * otherwise the allow-all verifier is used. https is registered on port 443 with the
    * restricted-cipher factory, and http with plain sockets on the configured ports.
    */
   static SchemeRegistry createSchemeRegistry(HttpClientConfiguration clientConfiguration) {
      SchemeRegistry sr = new SchemeRegistry();

      SSLContext sslContext = createSslContext(clientConfiguration.getTrustManager());

      boolean strictHostnameVerifier = clientConfiguration.getStrictHostnameVerifier();
      X509HostnameVerifier hostnameVerifier;
      if (strictHostnameVerifier) {
         // safer
         hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
      } else {
         // Host names are not verified
         hostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
      }

      SSLSocketFactory sf = new Apache4xRestrictedCipherSSLSocketFactory(sslContext, hostnameVerifier);

      for (int port : clientConfiguration.getPlainSocketPorts()) {
         sr.register(new Scheme("http", port, PlainSocketFactory.getSocketFactory()));
      }
      sr.register(new Scheme("https", 443, sf));
      return sr;
   }

   /**
    * Only TCP no-delay and stale-connection checking come from the configuration; every other
    * setting keeps the DefaultHttpClient defaults. The caller owns connMgr and shuts it down, as
    * HttpClientSession.destroy does.
    */
   static DefaultHttpClient createClient(ClientConnectionManager connMgr,
            HttpClientConfiguration clientConfiguration) {
      BasicHttpParams params = new BasicHttpParams();
      HttpConnectionParams.setTcpNoDelay(params, clientConfiguration.getTcpNoDelay());
      HttpConnectionParams.setStaleCheckingEnabled(params, clientConfiguration.getStaleConnectionCheck());
      return new DefaultHttpClient(connMgr, params);
   }

   /**
    * Utility method to write a stream into a file; the file's output stream is closed afterwards
    *
    * @throws IOException
    */
   public static void writeStreamToFile(InputStream ins, File file) throws IOException {
      OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
      try {
         writeStream(ins, out);
      } finally {
         out.close();
      }
   }

   /**
    * Reads the whole stream into memory until end of stream, so the array length equals the total
    * bytes read. The input stream is left open.
    */
   public static byte[] readStreamToByteArray(InputStream ins) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeStream(ins, out);
      byte[] result = out.toByteArray();
      out.close();
      return result;
   }

   /**
    * Copies until read returns -1. A zero-length read writes nothing and the loop goes on. It
    * flushes at the end but closes neither stream.
    */
   private static void writeStream(InputStream ins, OutputStream out) throws IOException {
      byte[] buffer = new byte[BUF_SIZE];
      for (int len = ins.read(buffer); len >= 0; len = ins.read(buffer)) {
         out.write(buffer, 0, len);
      }
      out.flush();
   }

   /**
    * Consume stream without closing it
    */
   public static void consumeStream(InputStream stream) {
      // An IOException ends the drain early and is only logged, so the caller cannot tell whether
      // the stream was fully read.
      try {
         byte[] buffer = new byte[BUF_SIZE];
         for (int len = stream.read(buffer); len >= 0; len = stream.read(buffer)) {
            // Keep consuming responses
         }
      } catch (IOException e) {
         logger.warn(e, "IOException thrown while consuming stream");
      }
   }

   /**
    * Close an InputStream
    */
   public static void closeStream(InputStream stream) {
      // A close failure is logged, not rethrown. A null stream still throws NullPointerException.
      try {
         stream.close();
      } catch (IOException e) {
         logger.warn(e, "IOException thrown while closing stream");
      }
   }

}

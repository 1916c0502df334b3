/*
 * Both public probe methods turn credentials into a Basic Authorization header, either from the
 * URI's user info or from explicit arguments. They then pass it to the private probe, which sends
 * the request and maps each outcome to a ProbeStatus instead of throwing. The trust store's socket
 * factory is fixed at creation. The timeout is mutable state read on every probe, so setTimeout
 * only affects probes that start after it.
 */
package com.vmware.vsphere.client.provisioning.util;

import com.vmware.vsphere.client.provisioning.spec.AuthenticationRequirement;
import com.vmware.vsphere.client.provisioning.spec.HttpResourceProbeResult;
import com.vmware.vsphere.client.provisioning.spec.ProbeStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Probes an HTTP(S) resource with a HEAD request: whether the server answers, its response code
 * and the authentication it asks for. Redirects are not followed. HTTPS servers are trusted when
 * the trust store given at creation holds their certificate (the JVM's trust store without one).
 */
public class HttpResourceProber {
   private static final Log _logger = LogFactory.getLog(HttpResourceProber.class);

   private static final String PROBE_METHOD = "HEAD";
   private static final String AUTHENTICATE_HEADER = "WWW-Authenticate";
   /**
    * Lowercase, because the challenge is lowercased before it is compared with this.
    */
   private static final String BASIC_SCHEME = "basic";

   /**
    * Null keeps each HTTPS connection on the JVM's default socket factory.
    */
   private final SSLSocketFactory _sslSocketFactory;
   /**
    * Starts at 0, which URLConnection takes as no timeout, so a probe can block until the server
    * answers.
    */
   private int _timeout;

   private HttpResourceProber(SSLSocketFactory sslSocketFactory) {
      _sslSocketFactory = sslSocketFactory;
   }

   /**
    * @param trustStore the certificates of the trusted HTTPS servers; null for the JVM's
    */
   public static HttpResourceProber newInstance(KeyStore trustStore) {
      SSLSocketFactory factory = null;
      if (trustStore != null) {
         try {
            TrustManagerFactory tmf =
                  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers accept exactly the certificates trusted by this store. No key
            // managers are given, so no client certificate is offered.
            tmf.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            factory = context.getSocketFactory();
         } catch (GeneralSecurityException e) {
            // Key store and algorithm failures become unchecked, so newInstance fails rather than
            // returning a prober with a broken trust setup.
            throw new IllegalStateException("Cannot use the trust store for probes", e);
         }
      }
      return new HttpResourceProber(factory);
   }

   /** The connect and read timeout of a probe in milliseconds (0: none). */
   public int getTimeout() {
      return _timeout;
   }

   public void setTimeout(int timeout) {
      _timeout = timeout;
   }

   /**
    * Probes the resource, with the credentials of its URI's user info when it has them.
    */
   public HttpResourceProbeResult probe(URI resource) {
      // The raw form keeps percent-escapes, so an escaped colon does not split the credentials.
      // For example, "user:p%40ss" decodes to user "user" and password "p@ss".
      String userInfo = resource.getRawUserInfo();
      String authorization = null;
      // A user name of at least one character and a colon are required. ":pw" or "user" alone send
      // no credentials. The password keeps everything after the first colon.
      if (userInfo != null && userInfo.indexOf(':') > 0) {
         String user = decode(userInfo.substring(0, userInfo.indexOf(':')));
         String password = decode(userInfo.substring(userInfo.indexOf(':') + 1));
         authorization = basic(user, password);
      }
      return probe(resource, authorization);
   }

   /**
    * Probes the resource with the user's credentials (basic authentication).
    */
   public HttpResourceProbeResult probe(URI resource, String username, String password) {
      return probe(resource, basic(username, password));
   }

   private HttpResourceProbeResult probe(URI resource, String authorization) {
      HttpResourceProbeResult result = new HttpResourceProbeResult();
      // Stays UNKNOWN on every failure path, since only a received response sets a requirement.
      result.authenticationRequirement = AuthenticationRequirement.UNKNOWN;
      HttpURLConnection connection = null;
      try {
         // A relative URI fails in toURL. A non-HTTP scheme such as ftp fails the cast. Both end
         // in INVALID_SOURCE.
         connection = (HttpURLConnection) resource.toURL().openConnection();
         if (_sslSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(_sslSocketFactory);
         }
         connection.setRequestMethod(PROBE_METHOD);
         // With redirects off, a 3xx code is reported as it is, not the target's code.
         connection.setInstanceFollowRedirects(false);
         connection.setConnectTimeout(_timeout);
         connection.setReadTimeout(_timeout);
         if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
         }
         // The request is sent here, so the network exceptions below arise from this call.
         result.responseCode = connection.getResponseCode();
         result.status = ProbeStatus.SUCCESS;
         result.authenticationRequirement = authenticationRequirement(result.responseCode,
               connection.getHeaderField(AUTHENTICATE_HEADER));
      } catch (MalformedURLException | IllegalArgumentException | ClassCastException e) {
         _logger.debug("Not an HTTP resource", e);
         result.status = ProbeStatus.INVALID_SOURCE;
      } catch (UnknownHostException e) {
         // These three catches handle IOException subclasses and must stay before the IOException
         // catch.
         result.status = ProbeStatus.UNKNOWN_HOST;
      } catch (SocketTimeoutException e) {
         result.status = ProbeStatus.TIMEOUT;
      } catch (SSLException e) {
         _logger.debug("Probe failed on the secure connection", e);
         result.status = ProbeStatus.SSL_ERROR;
      } catch (IOException e) {
         _logger.debug("Probe failed", e);
         result.status = ProbeStatus.IO_ERROR;
      } catch (RuntimeException e) {
         _logger.debug("Probe failed", e);
         result.status = ProbeStatus.FAILURE;
      } finally {
         if (connection != null) {
            // Runs on success and on failure once a connection was opened, releasing it in every
            // case.
            connection.disconnect();
         }
      }
      return result;
   }

   private static AuthenticationRequirement authenticationRequirement(int responseCode,
         String challenge) {
      // Any code other than 401, including 403 and 407, counts as needing no authentication.
      if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
         return AuthenticationRequirement.NONE;
      }
      // "Basic realm=x" becomes BASIC. A missing header or a "Bearer" challenge becomes OTHER.
      if (challenge != null && challenge.trim().toLowerCase().startsWith(BASIC_SCHEME)) {
         return AuthenticationRequirement.BASIC;
      }
      return AuthenticationRequirement.OTHER;
   }

   private static String basic(String username, String password) {
      // For example, "user" and "pw" give "user:pw", encoded as "Basic dXNlcjpwdw==".
      String credentials = username + ":" + password;
      return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
   }

   private static String decode(String text) {
      // URLDecoder also turns '+' into a space, so a literal plus in the user info has to be
      // written as %2B.
      return URLDecoder.decode(text, StandardCharsets.UTF_8);
   }
}

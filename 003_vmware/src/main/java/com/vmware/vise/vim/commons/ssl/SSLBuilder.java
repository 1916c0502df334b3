/*
 * Builds TLS trust for outbound connections from what its chained setters collect: trust stores,
 * parsed certificates, thumbprints, a thumbprint digest and socket timeouts. buildSSLContext turns
 * these into a trust manager and a host name check. The trust manager asks each store's JVM trust
 * managers in turn and then falls back to the thumbprint list; the host name check has the same
 * thumbprint fallback. buildHttpClient wraps both in an HttpClient with the timeouts. Each build
 * reads the lists as they are at that moment, so setters called later do not change contexts
 * already built.
 */
package com.vmware.vise.vim.commons.ssl;

import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS settings of an outbound connection: a server is trusted when
 * one of the trust stores or trusted certificates validates its certificate, or
 * when the thumbprint of its certificate is one of the given ones. With nothing
 * given, the JVM's trusted certificates decide. A server trusted by thumbprint
 * is not checked by host name.
 */
public class SSLBuilder {
   private static final String PROTOCOL = "TLS";

   /**
    * Consulted only by getThumbprintAlgorithm, and only when no algorithm was set directly.
    */
   private SSLConfigurationProvider _sslConfigurationProvider;
   /**
    * These lists only grow; null stores and null thumbprints are dropped on entry, so neither list
    * holds null.
    */
   private final List<KeyStore> _trustStores = new ArrayList<KeyStore>();
   private final List<X509Certificate> _trustedCertificates = new ArrayList<X509Certificate>();
   private final List<String> _thumbprints = new ArrayList<String>();
   /**
    * Null until thumbprintAlgorithm is called; once set, it wins over the provider's digest.
    */
   private String _thumbprintAlgorithm;
   /**
    * Both timeouts stay 0 unless set, and are passed unchanged to the HttpClient.
    */
   private int _connectTimeoutMillis;
   private int _readTimeoutMillis;

   /**
    * The TLS context built and the host name check that goes with it.
    */
   public static class SSLContextAndHostnameVerifier {
      private final SSLContext _sslContext;
      private final HostnameVerifier _hostnameVerifier;

      /**
       * Pairs the two because buildHttpClient needs the socket factory and the host check of one
       * and the same build.
       */
      public SSLContextAndHostnameVerifier(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
         _sslContext = sslContext;
         _hostnameVerifier = hostnameVerifier;
      }

      public SSLContext getSslContext() {
         return _sslContext;
      }

      public HostnameVerifier getHostnameVerifier() {
         return _hostnameVerifier;
      }
   }

   /**
    * The provider gives the digest of the thumbprints unless
    * {@link #thumbprintAlgorithm(String)} names one.
    */
   public SSLBuilder sslConfigurationProvider(SSLConfigurationProvider sslConfigurationProvider) {
      _sslConfigurationProvider = sslConfigurationProvider;
      return this;
   }

   public SSLBuilder addTrustStore(KeyStore trustStore) {
      // Null is skipped: kept in the list, it would reach factory.init(null) in newTrustManager
      // and bring in the JVM's default trust store.
      if (trustStore != null) {
         _trustStores.add(trustStore);
      }
      return this;
   }

   /**
    * @param certificate PEM or base64 DER
    * @throws CertificateException when it is not a certificate
    * @throws UnsupportedEncodingException when its text cannot be read
    */
   public SSLBuilder addTrustedCertificate(String certificate)
         throws CertificateException, UnsupportedEncodingException {
      // SslUtil reports any parse failure as IllegalArgumentException, which is rethrown as
      // CertificateException with the same message, so callers handle one checked type.
      try {
         _trustedCertificates.add(SslUtil.parseCertificate(certificate));
      } catch (IllegalArgumentException e) {
         throw new CertificateException(e.getMessage(), e);
      }
      return this;
   }

   public SSLBuilder thumbprint(String thumbprint) {
      return thumbprints(new String[] { thumbprint });
   }

   public SSLBuilder thumbprints(String[] thumbprints) {
      // Null entries are skipped, but the array itself must not be null.
      for (String thumbprint : thumbprints) {
         if (thumbprint != null) {
            _thumbprints.add(thumbprint);
         }
      }
      return this;
   }

   /**
    * @param algorithm the digest of the thumbprints, e.g. "SHA-256"
    */
   public SSLBuilder thumbprintAlgorithm(String algorithm) {
      _thumbprintAlgorithm = algorithm;
      return this;
   }

   public SSLBuilder socketConnectionTimeout(int millis) {
      _connectTimeoutMillis = millis;
      return this;
   }

   public SSLBuilder socketReadTimeout(int millis) {
      _readTimeoutMillis = millis;
      return this;
   }

   /**
    * @throws SSLException when the trust cannot be set up
    */
   public SSLContextAndHostnameVerifier buildSSLContext() throws SSLException {
      // The JVM's default host name check always runs first; the thumbprint fallback is added only
      // when thumbprints were given.
      final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
      final SslThumbprintVerifier thumbprintVerifier = new SslThumbprintVerifier();
      // The verifier gets its own normalised copy, so later thumbprint() calls on this builder do
      // not reach it.
      thumbprintVerifier.setThumbprints(_thumbprints.toArray(new String[0]));
      final String algorithm = getThumbprintAlgorithm();
      // With thumbprints, a host that fails the default name check is still accepted when the
      // digest of its leaf certificate (certs[0]) matches one of them.
      HostnameVerifier hostnameVerifier = _thumbprints.isEmpty()
            ? defaultVerifier : (host, session) -> {
               if (defaultVerifier.verify(host, session)) {
                  return true;
               }
               try {
                  Certificate[] certs = session.getPeerCertificates();
                  return certs.length > 0 && certs[0] instanceof X509Certificate
                        && thumbprintVerifier.verify(
                              SslUtil.getThumbprint((X509Certificate) certs[0], algorithm));
               } catch (Exception e) {
                  // Any failure, such as an unverified peer or an unknown digest name, rejects the
                  // host instead of propagating.
                  return false;
               }
            };
      // The trust manager is built from the same lists and digest as the host name check above, so
      // both trust the same thumbprints.
      return new SSLContextAndHostnameVerifier(newContext(newTrustManager()), hostnameVerifier);
   }

   /**
    * @return a context that trusts every server; for servers whose certificate
    *       nothing can check
    */
   public SSLContext buildAllowAllSSLContext() throws SSLException {
      return newContext(new X509TrustManager() {
         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      });
   }

   /**
    * @return a client whose failed requests throw
    */
   public HttpClient buildHttpClient() throws SSLException {
      return buildHttpClient(false);
   }

   /**
    * @return a client whose failed requests give null
    */
   public HttpClient buildHttpClientIgnoreErrors() throws SSLException {
      return buildHttpClient(true);
   }

   private HttpClient buildHttpClient(boolean ignoreErrors) throws SSLException {
      // Each call builds a fresh context, so the client reflects the builder's settings at the
      // moment of the call.
      SSLContextAndHostnameVerifier context = buildSSLContext();
      return new HttpClient(context.getSslContext().getSocketFactory(),
            context.getHostnameVerifier(), _connectTimeoutMillis, _readTimeoutMillis, ignoreErrors);
   }

   private static SSLContext newContext(X509TrustManager trustManager) throws SSLException {
      try {
         SSLContext context = SSLContext.getInstance(PROTOCOL);
         // Null key managers mean no client certificate is presented; the single combined trust
         // manager is the only one installed.
         context.init(null, new TrustManager[] { trustManager }, new SecureRandom());
         return context;
      } catch (GeneralSecurityException e) {
         throw new SSLException("Cannot create the TLS context", e);
      }
   }

   private X509TrustManager newTrustManager() throws SSLException {
      final List<X509TrustManager> managers = new ArrayList<X509TrustManager>();
      try {
         // Copied so the in-memory store added below never lands in _trustStores and does not pile
         // up over repeated builds.
         List<KeyStore> stores = new ArrayList<KeyStore>(_trustStores);
         if (!_trustedCertificates.isEmpty()) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store; each parsed certificate then becomes a
            // trusted entry under its own alias: trusted-0, trusted-1, and so on.
            store.load(null, null);
            for (int i = 0; i < _trustedCertificates.size(); i++) {
               store.setCertificateEntry("trusted-" + i, _trustedCertificates.get(i));
            }
            stores.add(store);
         }
         // The null store is added only when there are no stores, no certificates and no
         // thumbprints. With thumbprints alone, managers stays empty and the thumbprint check
         // decides by itself.
         if (stores.isEmpty() && _thumbprints.isEmpty()) {
            stores.add(null); // the JVM's trusted certificates
         }
         for (KeyStore store : stores) {
            TrustManagerFactory factory =
                  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Each store gets its own factory, so a chain is checked against one store at a time,
            // not against a merged set.
            factory.init(store);
            for (TrustManager tm : factory.getTrustManagers()) {
               if (tm instanceof X509TrustManager) {
                  managers.add((X509TrustManager) tm);
               }
            }
         }
      } catch (GeneralSecurityException | java.io.IOException e) {
         throw new SSLException("Cannot set up the trusted certificates", e);
      }
      final SslThumbprintVerifier verifier = new SslThumbprintVerifier();
      verifier.setThumbprints(_thumbprints.toArray(new String[0]));
      final String algorithm = getThumbprintAlgorithm();
      return new X509TrustManager() {
         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType)
               throws CertificateException {
            // The first manager that accepts the chain ends the check. A rejection is swallowed so
            // the next store, and then the thumbprints, get a turn. Exceptions other than
            // CertificateException still propagate.
            for (X509TrustManager manager : managers) {
               try {
                  manager.checkServerTrusted(chain, authType);
                  return;
               } catch (CertificateException e) {
                  // the next one may trust it
               }
            }
            // Only the leaf certificate, chain[0], is hashed. With no thumbprints the verifier's
            // list is empty, so reaching this line always ends in the throw below. An unknown
            // digest name makes getThumbprint throw IllegalArgumentException rather than
            // CertificateException.
            String thumbprint = SslUtil.getThumbprint(chain[0], algorithm);
            if (!verifier.verify(thumbprint)) {
               throw new CertificateException("The certificate with thumbprint " + thumbprint
                     + " is not trusted");
            }
         }

         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType)
               throws CertificateException {
            // This manager checks servers only; every client chain is refused.
            throw new CertificateException("Client certificates are not checked");
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
   }

   private String getThumbprintAlgorithm() {
      // Precedence is the explicit algorithm, then the provider's digest if it gives one, then
      // SslUtil's default; with neither set, the result is SHA-1.
      if (_thumbprintAlgorithm != null) {
         return _thumbprintAlgorithm;
      }
      if (_sslConfigurationProvider != null
            && _sslConfigurationProvider.getCertificateThumbprintDigestAlgorithm() != null) {
         return _sslConfigurationProvider.getCertificateThumbprintDigestAlgorithm();
      }
      return SslUtil.DEFAULT_THUMBPRINT_ALGORITHM;
   }
}

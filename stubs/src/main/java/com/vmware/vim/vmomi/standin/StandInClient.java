// Stands in for the manager server and the maker's other remote services: a client answered by the inventory.
package com.vmware.vim.vmomi.standin;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.client.http.impl.HttpProtocolBindingBase;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.impl.SslUtil;

/**
 * A {@link Client} whose stubs are dynamic proxies of the binding interfaces, answered by the
 * {@link Inventory} (see there for what a call does). {@link #forServer(String)} gives the shared client
 * of a server guid; {@link Client.Factory} makes one per address. A client whose configuration trusts
 * servers by a trust store or thumbprint checks the certificate served at its address, if any, at once.
 */
public class StandInClient implements Client {

   private static final Map<String, StandInClient> SERVERS = new ConcurrentHashMap<>();
   /** How long the certificate check of an address waits to connect and for the handshake. */
   private static final int PROBE_MILLIS = 2000;

   private final String serverGuid;
   private final HttpClientConfiguration configuration;
   private final HttpProtocolBindingBase binding;
   /** The filters this client's session created on the property collector. */
   final PropertyCollectorHandler.Filters filters = new PropertyCollectorHandler.Filters();

   /**
    * @param serverGuid the guid given to references the inventory holds without one (null: a reference
    *        read from an object gets the guid of that object's reference)
    */
   public StandInClient(URI uri, String serverGuid, ClientConfiguration configuration) {
      this.serverGuid = serverGuid;
      this.configuration = configuration instanceof HttpClientConfiguration
            ? (HttpClientConfiguration) configuration : HttpClientConfiguration.Factory.newInstance();
      this.binding = new HttpProtocolBindingBase(uri, this.configuration.getInvocationInterceptor());
      if (this.configuration.getHttpConfiguration() instanceof HttpConfigurationImpl) {
         HttpConfigurationImpl http = (HttpConfigurationImpl) this.configuration.getHttpConfiguration();
         if (http.getTrustStore() != null || http.getThumbprintVerifier() != null) {
            checkCertificate(uri, new ThumbprintTrustManager(http.getTrustStore(), http.getThumbprintVerifier()));
         }
      }
   }

   /**
    * Checks the certificate that is served at the address (if any: where nothing answers over TLS, the
    * stand-in answers as it does for every address, but where nothing answers at all at an address that the
    * inventory does not name, see {@link #connect}) as the client's trust store and thumbprint verifier
    * would.
    *
    * @throws CertificateValidationException with the certificate's thumbprint when they do not trust it
    * @throws ConnectionException where nothing answers at an address that the inventory does not name
    */
   private static void checkCertificate(URI uri, ThumbprintTrustManager trust) {
      X509Certificate[][] served = new X509Certificate[1][];
      String[] authType = new String[1];
      X509TrustManager recorder = new X509TrustManager() {
         @Override
         public void checkServerTrusted(X509Certificate[] chain, String type) {
            served[0] = chain;
            authType[0] = type;
         }

         @Override
         public void checkClientTrusted(X509Certificate[] chain, String type) {
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
      try {
         SSLContext tls = SSLContext.getInstance("TLS");
         tls.init(null, new TrustManager[] { recorder }, null);
         try (Socket socket = new Socket()) {
            connect(socket, uri);
            socket.setSoTimeout(PROBE_MILLIS);
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, uri.getHost(),
                  socket.getPort(), false)) {
               ssl.startHandshake();
            }
         }
      } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
         // nothing answers over TLS there (or not to the end of the handshake)
      }
      if (served[0] == null) {
         return;
      }
      try {
         trust.checkServerTrusted(served[0], authType[0]);
      } catch (CertificateException e) {
         throw new CertificateValidationException("The certificate of " + uri + " is not trusted", served[0],
               SslUtil.computeCertificateThumbprint(served[0][0]));
      }
   }

   /**
    * Connects the socket to the address; where nothing answers there (refused, no such host, no answer in time),
    * goes on only for an address of a server the stand-in stands in for, one that the inventory names.
    *
    * @throws ConnectionException for any other address
    */
   private static void connect(Socket socket, URI uri) {
      try {
         socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 443 : uri.getPort()), PROBE_MILLIS);
      } catch (IOException e) {
         if (!Inventory.get().names(uri.getAuthority())) {
            throw new ConnectionException("Nothing answers at " + uri, e);
         }
      }
   }

   /** The client of the stand-in server with that guid, shared by all its callers. */
   public static Client forServer(String serverGuid) {
      return SERVERS.computeIfAbsent(serverGuid,
            guid -> new StandInClient(URI.create("https://localhost/sdk"), guid, null));
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      StubHandler handler = PropertyCollector.class.isAssignableFrom(type)
            ? new PropertyCollectorHandler(this, ref) : TagManager.class.isAssignableFrom(type)
            ? new TagManagerHandler(this, ref) : new StubHandler(this, ref);
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type, Stub.class }, handler));
   }

   @Override
   public HttpProtocolBindingBase getBinding() {
      return binding;
   }

   @Override
   public void shutdown() {
      // nothing is held open
   }

   Inventory inventory() {
      return Inventory.get();
   }

   String getServerGuid() {
      return serverGuid;
   }

   HttpClientConfiguration getConfiguration() {
      return configuration;
   }
}

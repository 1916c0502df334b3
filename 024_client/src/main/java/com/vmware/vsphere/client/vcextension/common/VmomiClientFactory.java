package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SslThumbprintVerifier;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * VMOMI client factory for extensions.
 */
public class VmomiClientFactory {

   private static final Log _logger =
      LogFactory.getLog(VmomiClientFactory.class);


   /**
    * Socket timeout in milliseconds passed to setTimeoutMs: 300000 ms is 5 minutes per call.
    */
   private static final int SOCKET_TIME_OUT = 300000;

   /*
    * Lock guarding initialization of the VMODL context.
    */
   private static final Object _vmodlContextLock = new Object();


   /**
    * Core size of the connection pool shared by every client this factory creates; see
    * getClientConfig.
    */
   private static final int THREAD_POOL_CORE_SIZE = 1;


   /**
    * Upper bound on threads in the shared connection pool.
    */
   private static final int THREAD_POOL_MAXIMUM_SIZE = 10;


   /**
    * Capacity of the pool's task queue.
    */
   private static final int THREAD_POOL_QUEUE_CAPACITY = 40;

   /**
    * Factory instance
    */
   private static VmomiClientFactory _instance;
   static {
      // Created eagerly in the static initializer, so getInstance never returns null. The instance
      // is unusable until both setters below have run.
      _instance = new VmomiClientFactory();
   }

   /**
    * Thread pool used for VMOMI client connections
    */
   private final ExecutorService _threadPool;

   /**
    * Proxy for VC Extension manager.
    */
   private VcExtensionManagerProxy _extensionManagerProxy;

   /**
    * Keystore service
    */
   private KeystoreService _ksService;


   /**
    * Creates the factory and its connection thread pool.
    */
   private VmomiClientFactory() {
      // Create executor service for VMOMI client connections
      int coreSize = THREAD_POOL_CORE_SIZE;
      // One pool for the whole factory, so all clients created here share these limits.
      int maxSize = THREAD_POOL_MAXIMUM_SIZE;
      int queueCapacity = THREAD_POOL_QUEUE_CAPACITY;
      _threadPool = ThreadPoolFactory.newDynamicThreadPool(coreSize, maxSize, queueCapacity,
         new WorkerThreadFactory("vcextension-vmomi-client-pool"));
   }

   /**
    * Returns singleton instance of VmomiClientFactory.
    *
    * @return VmomiClientFactory
    */
   public static VmomiClientFactory getInstance() {
      return _instance;
   }

   /**
    * Configures the shared singleton; a later call replaces the proxy for every future newClient
    * call.
    */
   @Required
   public void setExtensionManagerProxy(VcExtensionManagerProxy proxy) {
      Validate.notNull(proxy, "extension manager proxy is null");
      _extensionManagerProxy = proxy;
   }

   @Required
   public void setKeystoreService(KeystoreService ksService) {
      Validate.notNull(ksService, "keystore service is null");
      _ksService = ksService;
   }

   /**
    * Creates Vmomi client.
    *
    * @param clientSpec semantic definition of the client to build.
    * @return Client
    * @throws Exception
    */
   public Client newClient(ClientSpec clientSpec) throws Exception {
      // Checked before the copy, since the copy needs a non-null source.
      Validate.notNull(clientSpec, "clientSpec is null");
      /*
       * Work on a copy of the caller's spec
       */
      clientSpec = (ClientSpec) ObjectUtil.shallowCopy(clientSpec, ClientSpec.class);
      // Rejects null or empty fields with IllegalArgumentException before any remote work starts.
      clientSpec.validate();

      _logger.info("Creating client: " + clientSpec.toString());

      StopWatch timer = new StopWatch();
      timer.start();

      // The VMODL package must be loaded before createClient is given the version class.
      initializeVmodlContext(clientSpec.vmodlPackage, clientSpec.vmodlVersion);

      // Get the server under which the extension is registered
      final VcService vcService = VimSessionUtil.getService(clientSpec.serverGuid);

      // Determine the URL of the server/API for which to create the client.
      final URI apiEndpoint = getExtensionServerUri(vcService,
                                                    clientSpec.extensionKey,
                                                    clientSpec.extensionServerType);

       // Create a vmomi client configuration based on the VC this client will attach to.
      final ClientConfiguration clientConfig = getClientConfig(vcService);
      final Client client =
         Client.Factory.createClient(apiEndpoint, clientSpec.vmodlVersion, clientConfig);

      // restore the VC session on the vmomi client
      final ProtocolBinding binding = client.getBinding();
      // The new client reuses the existing VC session through its cookie, so it acts as that
      // session and needs no separate login.
      final String sessionCookie = vcService.getConnectionInfo().getSessionCookie();
      final com.vmware.vim.vmomi.client.common.Session session =
         binding.createSession(sessionCookie);
      binding.setSession(session);

      timer.stop();
      _logger.info("Creation of client " + clientSpec.toString() + " took " + timer.getTime() +
                   " ms");

      return client;
   }

   /**
    * Obtains a VmomiClientConfig for the server.
    *
    * @param vcService <code>VcService</code> for the server
    * @return VmomiClientConfig.
    */
   private ClientConfiguration getClientConfig(VcService vcService) {
      final HttpConfiguration httpConfig = new HttpConfigurationImpl();
      // Newer servers are checked against the keystore; older ones only against the thumbprint
      // recorded for that VC.
      if (VcServiceUtil.is2014VcOrLater(vcService.getServiceGuid())) {
         /*
          * Newer VC: verify the server against the keystore's trust store.
          */
         httpConfig.setTrustStore(_ksService.getKeyStore());
      } else {
         final SslThumbprintVerifier verifier = new SslThumbprintVerifier();
         verifier.setThumbprint(vcService.getThumbprint());
         httpConfig.setThumbprintVerifier(verifier);
      }
      httpConfig.setTimeoutMs(SOCKET_TIME_OUT);

      final HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      // Every client shares the factory's single pool rather than getting its own.
      clientConfig.setExecutor(_threadPool);
      clientConfig.setHttpConfiguration(httpConfig);
      return clientConfig;
   }

   /**
    * Obtain the URL of the API server for the given extension on source VC server,
    * replacing the * wildcard with the VC host name.
    *
    * @param vcService    VC service.
    * @param extensionKey key of the extension whose server to contact.
    * @param serverType   ServerInfo.type of the server to contact.
    * @return URL of the server to contact.
    * @throws Exception on errors.
    */
   private URI
      getExtensionServerUri(VcService vcService, String extensionKey, String serverType) throws Exception {
      // Retrieve extension
      final Extension extension = getExtension(vcService.getServiceGuid(), extensionKey);
      // getExtension returns null when the server has no extension with this key.
      if (extension==null) {
         throw new Exception("Unknown extension " + extensionKey + " on server with GUID " +
                             vcService.getServiceUrl());
      }

      // Derive hostname
      final String vcHost = getVcHostName(vcService);

      // Obtain serverInfo URL of the server
      for (Extension.ServerInfo si : extension.getServer()) {
         // The type match ignores case, and the first matching serverInfo wins.
         if (si.getType().equalsIgnoreCase(serverType)) {
            String extensionServerUrl = si.getUrl();
            // Replace * with VC host name
            extensionServerUrl = extensionServerUrl.replace("*", vcHost);

            // Create a URI object based on the url from the server info
            try {
               return new URI(extensionServerUrl);
            } catch (URISyntaxException ex) {
               final String msg =
                  "Invalid extension server URL " + extensionServerUrl +
                  " for extension " + extensionKey;
               throw new Exception(msg, ex);
            }
         }
      }

      // Didn't find the server in the serverInfo
      throw new Exception("Unknown server type " + serverType + "for extension " + extensionKey);
   }

   /**
    * Derives host name from serviceurl.
    *
    * @param vcService VC server
    * @return host name extracted from serviceUrl.
    */
   private String getVcHostName(VcService vcService) {
      // derive VC host name
      final String serviceUrl = vcService.getServiceUrl();
      // URI.create throws IllegalArgumentException on a malformed URL, and getHost returns null
      // when no host can be parsed.
      final URI serviceUri = URI.create(serviceUrl);
      return serviceUri.getHost();
   }


   /**
    * Retrieve extension with given id directly from server.
    *
    * @param serverGuid server guid
    * @param extensionKey extension key
    * @return Extension instance, null if extension is not found.
    */
   private Extension getExtension(String serverGuid, String extensionKey) {
      // Thrown when the setter was never called, e.g. when the factory is used outside its bean
      // setup.
      if (_extensionManagerProxy == null) {
         throw new IllegalStateException("Factory not initialized: " +
                                         "VcExtensionManagerProxy not set");
      }
      // The proxy filters by a key set; here that set holds exactly one key.
      Set<String> extensionKeys = new HashSet<String>(Arrays.asList(extensionKey));
      List<Extension> extensions =
         _extensionManagerProxy.getExtensionsForServer(serverGuid, extensionKeys);

      if (extensions.isEmpty()) {
         return null;
      } else {
         // Only checked with assertions enabled; otherwise the first match is returned.
         assert extensions.size() == 1 : "Multiple extensions with key" + extensionKey;
         return extensions.get(0);
      }
   }

   /**
    * Loads the VMODL package once per version class, using double-checked locking so the common
    * loaded case takes no lock.
    */
   private static void initializeVmodlContext(String vmodlPackage, Class<?> version) {
      // must ensure the VMODL package from which the client will be created is loaded

      // avoid synchronization on the common path, make sure to only use gets...
      if (VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(version) != null) {
         _logger.debug("VMODL definitions for '" + version.getName() + "' already loaded.");
      } else {
         // good to synchronize now
         synchronized (_vmodlContextLock) {
            // Re-checked under the lock because another thread may have loaded the version since
            // the unlocked check.
            if (VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(version) == null) {
               _logger.info("Adding package '" + vmodlPackage + "' version '" +
                            version.getName() + "' to VMODL context.");
               // use the classloader of the class declaring the version
               ClassLoader bundleClassLoader = version.getClassLoader();

               // set the thread contextClassLoader right before the call to init context
               ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
               try {
                  // initContext resolves classes through the thread context loader, so it must see
                  // the loader of the bundle declaring the version.
                  Thread.currentThread().setContextClassLoader(bundleClassLoader);
                  VmodlContext.initContext(new String[] { vmodlPackage });
               } finally {
                  // Restored in finally so the calling thread keeps its loader even if initContext
                  // throws.
                  Thread.currentThread().setContextClassLoader(currentClassLoader);
               }
            }
         }
      }
   }

   /**
    * Semantic definition of vmomi client to be created.
    */
   public static class ClientSpec {

      /**
       * GUID of the server to contact
       */
      public String serverGuid;

      /**
       * Key of the extension whose server to contact.
       */
      public String extensionKey;

      /**
       * Extension ServerInfo type.
       */
      public String extensionServerType;
      /*
       * package name of the classes where the VMODL model is defined,
       * for example "com.vmware.vim.binding.vim"
       */
      public String vmodlPackage;

      /**
       * Class representing the particular version of the VMODL
       * package/model
       */
      public Class<?> vmodlVersion;

      /**
       * Validates member fields.
       */
      public void validate() {
         // notEmpty treats both null and "" as invalid.
         Validate.notEmpty(serverGuid, "serverGuid is null or empty");
         Validate.notEmpty(extensionKey, "extensionKey null or empty");
         Validate.notEmpty(extensionServerType, "extensionServerType is null or empty");
         Validate.notEmpty(vmodlPackage, "vmodlPackage is null or empty");
         Validate.notNull(vmodlVersion, "vmodlVersion is null");
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public String toString() {
         final StringBuilder builder = new StringBuilder();
         builder.append(serverGuid);
         builder.append("/");
         builder.append(extensionKey);
         builder.append(":");
         builder.append(vmodlPackage);
         builder.append(":");
         // Needs vmodlVersion set; newClient calls this only after validate.
         builder.append(vmodlVersion.getSimpleName());
         return builder.toString();
      }
   }
}

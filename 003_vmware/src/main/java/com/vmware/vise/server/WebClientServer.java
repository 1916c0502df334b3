package com.vmware.vise.server;

import com.vmware.o6jia.context.XmlConfigOsgiApplicationContext;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.mutation.impl.MutationServiceImpl;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.data.query.impl.DataServiceAdapterRegistrar;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryImpl;
import com.vmware.vise.data.query.impl.DataServiceImpl;
import com.vmware.vise.data.query.impl.ObjectReferenceServiceImpl;
import com.vmware.vise.data.query.impl.SubTypeResolver;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.impl.QueryHelperServiceImpl;
import com.vmware.vise.data.query.util.impl.QuerySpecBuilderImpl;
import com.vmware.vise.data.uri.ResourceTypeResolverRegistry;
import com.vmware.vise.data.uri.impl.ResourceTypeResolverRegistryImpl;
import com.vmware.vise.metadata.MetadataService;
import com.vmware.vise.metadata.impl.MetadataServiceImpl;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;
import com.vmware.vise.metadata.impl.ObjectModelProviderRegistryImpl;
import com.vmware.vise.security.SessionManagementFilter;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.client.configuration.impl.ConfigurationServiceImpl;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.impl.FeatureStateServiceImpl;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.util.service.impl.InMemoryServiceRegistry;
import com.vmware.vise.vim.data.adapter.ManagedObjectReferenceAdapter;
import com.vmware.vise.vim.data.adapter.VimDataAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.servlet.Filter;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Controller;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * The start of the web client server. It reads the settings ({@value #SETTINGS} on the class
 * path), starts an embedded OSGi framework, builds the platform (data service, mutation service,
 * service registry, the managed-object adapters) and registers its services in the OSGi
 * registry, loads the Spring context of every part ({@code META-INF/spring/<part>-context.xml} on
 * the class path) through 004's {@link XmlConfigOsgiApplicationContext}, hands the parts'
 * property providers and data adapters to the service registry and their mutation providers to
 * the mutation service, and serves HTTP with embedded Tomcat: the session filter, the parts'
 * controllers and request handlers, and the platform's data and mutation endpoints
 * ({@link PlatformEndpoints}).
 */
public class WebClientServer {
   private static final Log _logger = LogFactory.getLog(WebClientServer.class);

   public static final String SETTINGS = "webclient.properties";

   private static final String SYSTEM_PREFIX = "system.";
   private static final String PART_CONTEXTS = "classpath*:META-INF/spring/*-context.xml";
   private static final String PROPERTY_PROVIDER_BEAN = PropertyProviderBean.class.getName();
   private static final String DATA_PROVIDER_ADAPTER = DataProviderAdapter.class.getName();

   private final Properties _settings;
   private final InMemoryServiceRegistry _serviceRegistry = new InMemoryServiceRegistry();
   private final MutationServiceImpl _mutationService = new MutationServiceImpl();
   private final List<XmlConfigOsgiApplicationContext> _parts =
         new ArrayList<XmlConfigOsgiApplicationContext>();
   private Framework _framework;
   private BundleContext _bundleContext;
   private DataService _dataService;
   private ObjectReferenceService _objectReferenceService;
   private Tomcat _tomcat;

   public WebClientServer(Properties settings) {
      _settings = settings;
   }

   public static void main(String[] args) throws Exception {
      final WebClientServer server = new WebClientServer(loadSettings());
      try {
         server.start();
      } catch (Exception e) {
         _logger.error("The web client server did not start", e);
         server.stop();
         System.exit(1);
      }
      Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
      server._tomcat.getServer().await();
   }

   /**
    * @return the settings shipped with the server
    */
   public static Properties loadSettings() throws IOException {
      Properties settings = new Properties();
      try (InputStream in = WebClientServer.class.getClassLoader().getResourceAsStream(SETTINGS)) {
         if (in == null) {
            throw new IOException("No " + SETTINGS + " on the class path");
         }
         settings.load(in);
      }
      return settings;
   }

   public void start() throws Exception {
      for (String key : _settings.stringPropertyNames()) {
         if (key.startsWith(SYSTEM_PREFIX)) {
            System.setProperty(key.substring(SYSTEM_PREFIX.length()), _settings.getProperty(key));
         }
      }
      startFramework();
      buildPlatform();
      Map<String, Object> webBeans = loadParts();
      startTomcat(webBeans);
      _logger.info("Web client server listening on port " + getPort());
   }

   /**
    * @return the port the server listens on
    */
   public int getPort() {
      return _tomcat.getConnector().getLocalPort();
   }

   public void stop() {
      try {
         if (_tomcat != null) {
            _tomcat.stop();
            _tomcat.destroy();
         }
      } catch (Exception e) {
         _logger.warn("Stopping the servlet container failed", e);
      }
      for (int i = _parts.size() - 1; i >= 0; i--) {
         _parts.get(i).close();
      }
      _parts.clear();
      try {
         if (_framework != null) {
            _framework.stop();
            _framework.waitForStop(10000);
         }
      } catch (Exception e) {
         _logger.warn("Stopping the OSGi framework failed", e);
      }
   }

   private void startFramework() throws Exception {
      Map<String, String> config = new HashMap<String, String>();
      config.put(Constants.FRAMEWORK_STORAGE,
            Files.createTempDirectory("webclient-osgi").toString());
      config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
      _framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
      _framework.start();
      _bundleContext = _framework.getBundleContext();
      // The OSGi registry backs the platform's service registry: property providers and data
      // adapters published there (by the start or by a part's ServiceBean) reach the registrar.
      forwardToServiceRegistry(PROPERTY_PROVIDER_BEAN);
      forwardToServiceRegistry(DATA_PROVIDER_ADAPTER);
   }

   private void forwardToServiceRegistry(final String className) throws InvalidSyntaxException {
      _bundleContext.addServiceListener(event -> {
         ServiceReference<?> reference = event.getServiceReference();
         Object service = _bundleContext.getService(reference);
         if (event.getType() == ServiceEvent.REGISTERED) {
            _serviceRegistry.registerService(className, service);
         } else if (event.getType() == ServiceEvent.UNREGISTERING) {
            _serviceRegistry.unregisterService(className, service);
         }
      }, "(" + Constants.OBJECTCLASS + "=" + className + ")");
   }

   /**
    * Creates the platform objects in their wiring order and registers its services.
    */
   private void buildPlatform() {
      MetadataServiceRegistryImpl metadataRegistry = new MetadataServiceRegistryImpl();
      metadataRegistry.init();
      ObjectModelProviderRegistryImpl objectModels = new ObjectModelProviderRegistryImpl();
      SubTypeResolver subTypeResolver = new SubTypeResolver(objectModels);
      DataServiceExtensionRegistryImpl registry =
            new DataServiceExtensionRegistryImpl(metadataRegistry, subTypeResolver);
      registry.registerObjectReferenceAdapter(ManagedObjectReference.class,
            new ManagedObjectReferenceAdapter());
      ResourceTypeResolverRegistryImpl resourceTypes = new ResourceTypeResolverRegistryImpl();
      registry.registerObjectReferenceAdapter(URI.class, resourceTypes);
      _objectReferenceService = new ObjectReferenceServiceImpl(registry);
      QuerySpecBuilder querySpecBuilder = new QuerySpecBuilderImpl(_objectReferenceService);
      _dataService = new DataServiceImpl(registry, metadataRegistry, objectModels,
            _objectReferenceService, querySpecBuilder, subTypeResolver);
      new DataServiceAdapterRegistrar(registry, _serviceRegistry);
      new VimDataAdapter(registry);
      ConfigurationService configuration = new ConfigurationServiceImpl(_settings);

      export(DataService.class, _dataService);
      export(DataServiceExtensionRegistry.class, registry);
      export(ObjectReferenceService.class, _objectReferenceService);
      export(QuerySpecBuilder.class, querySpecBuilder);
      export(QueryExecutor.class,
            new QueryExecutor(_dataService, new QueryHelperServiceImpl(_objectReferenceService)));
      export(DataFetchCommand.class, DataFetchCommandFactory.getDataFetchCommand(_dataService));
      export(MetadataService.class, new MetadataServiceImpl(metadataRegistry));
      export(ResourceTypeResolverRegistry.class, resourceTypes);
      export(MutationService.class, _mutationService);
      export(ServiceRegistry.class, _serviceRegistry);
      export(ConfigurationService.class, configuration);
      export(FeatureStateService.class, new FeatureStateServiceImpl(configuration));
   }

   private void export(Class<?> type, Object service) {
      _bundleContext.registerService(type.getName(), service, new Hashtable<String, Object>());
   }

   /**
    * Loads each part's context and publishes its providers, adapters and mutation providers.
    *
    * @return the parts' controllers by bean name and request handlers by route
    */
   private Map<String, Object> loadParts() throws Exception {
      Map<String, Object> webBeans = new LinkedHashMap<String, Object>();
      Resource[] contexts = new PathMatchingResourcePatternResolver().getResources(PART_CONTEXTS);
      List<URL> urls = new ArrayList<URL>();
      for (Resource context : contexts) {
         urls.add(context.getURL());
      }
      urls.sort((a, b) -> a.getPath().substring(a.getPath().lastIndexOf('/'))
            .compareTo(b.getPath().substring(b.getPath().lastIndexOf('/'))));
      for (URL url : urls) {
         _logger.info("Loading " + url);
         XmlConfigOsgiApplicationContext part = new XmlConfigOsgiApplicationContext(_bundleContext,
               Collections.enumeration(Collections.singletonList(url)));
         _parts.add(part);
         for (Object bean : part.getBeansOfType(PropertyProviderBean.class).values()) {
            publish(PROPERTY_PROVIDER_BEAN, bean);
         }
         for (Object bean : part.getBeansOfType(DataProviderAdapter.class).values()) {
            publish(DATA_PROVIDER_ADAPTER, bean);
         }
         for (Object bean : part.getBeansOfType(MutationProvider.class).values()) {
            _mutationService.register(bean);
         }
         for (String name : part.getBeanNamesForAnnotation(Controller.class)) {
            webBeans.put(name, part.getBean(name));
         }
         for (Map.Entry<String, HttpRequestHandler> handler :
               part.getBeansOfType(HttpRequestHandler.class).entrySet()) {
            List<String> routes = new ArrayList<String>();
            routes.add(handler.getKey());
            Collections.addAll(routes, part.getAliases(handler.getKey()));
            for (String route : routes) {
               if (route.startsWith("/")) {
                  webBeans.put(route, handler.getValue());
               }
            }
         }
      }
      return webBeans;
   }

   /**
    * Registers the bean as an OSGi service under the name, unless a part exported it already.
    */
   private void publish(String className, Object bean) throws InvalidSyntaxException {
      ServiceReference<?>[] existing = _bundleContext.getServiceReferences(className, null);
      if (existing != null) {
         for (ServiceReference<?> reference : existing) {
            if (_bundleContext.getService(reference) == bean) {
               return;
            }
         }
      }
      _bundleContext.registerService(className, bean, new Hashtable<String, Object>());
   }

   /**
    * Serves HTTP: the session filter first, then the connection of sessions to the manager
    * server, then one dispatcher servlet for the parts' controllers and request handlers (each
    * handler at the routes its bean names and aliases that start with "/") and the platform's
    * endpoints.
    */
   private void startTomcat(final Map<String, Object> webBeans) throws Exception {
      final PlatformEndpoints endpoints =
            new PlatformEndpoints(_dataService, _objectReferenceService, _mutationService);
      AnnotationConfigWebApplicationContext web = new AnnotationConfigWebApplicationContext();
      web.register(WebMvcConfiguration.class);
      web.addBeanFactoryPostProcessor((ConfigurableListableBeanFactory beanFactory) -> {
         beanFactory.registerSingleton("platformEndpoints", endpoints);
         webBeans.forEach(beanFactory::registerSingleton);
      });

      // The OSGi framework owns the JVM's URL stream handler factory.
      TomcatURLStreamHandlerFactory.disable();
      _tomcat = new Tomcat();
      _tomcat.setBaseDir(Files.createTempDirectory("webclient-tomcat").toString());
      _tomcat.setPort(Integer.parseInt(_settings.getProperty("http.port")));
      _tomcat.getConnector().setThrowOnFailure(true);
      Context context = _tomcat.addContext("", null);
      StandardManager sessions = new StandardManager();
      sessions.setPathname(null);
      context.setManager(sessions);
      addFilter(context, "sessionManagement", new SessionManagementFilter());
      // The login handler (issue W1-session) connects each session to its servers at sign-in;
      // until it plugs in here, this filter connects every session to the settings' server.
      addFilter(context, "vcConnection", new VcConnectionFilter(
            _settings.getProperty("vc.url"), emptyToNull(_settings.getProperty("vc.serverGuid"))));
      ((StandardContext) context).addApplicationLifecycleListener(new ContextLoaderListener(web));
      Wrapper dispatcher = Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(web));
      dispatcher.setLoadOnStartup(1);
      context.addServletMappingDecoded("/", "dispatcher");
      _tomcat.start();
   }

   private static void addFilter(Context context, String name, Filter filter) {
      FilterDef def = new FilterDef();
      def.setFilterName(name);
      def.setFilter(filter);
      context.addFilterDef(def);
      FilterMap map = new FilterMap();
      map.setFilterName(name);
      map.addURLPattern("/*");
      context.addFilterMap(map);
   }

   private static String emptyToNull(String value) {
      return value == null || value.isEmpty() ? null : value;
   }

   /** Spring MVC for the dispatcher servlet. */
   @Configuration
   @EnableWebMvc
   static class WebMvcConfiguration {
   }
}

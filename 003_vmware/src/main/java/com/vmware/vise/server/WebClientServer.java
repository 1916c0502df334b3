package com.vmware.vise.server;

import com.vmware.certificate.Request;
import com.vmware.certificate.VMCAClient;
import com.vmware.o6jia.context.XmlConfigOsgiApplicationContext;
import com.vmware.vcenter.apigw.api.ApiGatewaySessionManager;
import com.vmware.vcenter.apigw.api.sso.ServicePrincipal;
import com.vmware.vcenter.apigw.api.sso.SsoServiceLocator;
import com.vmware.vcenter.apigw.api.sso.SsoServicesFederation;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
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
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.impl.ExtensionServiceImpl;
import com.vmware.vise.metadata.MetadataService;
import com.vmware.vise.metadata.impl.MetadataServiceImpl;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;
import com.vmware.vise.metadata.impl.ObjectModelProviderRegistryImpl;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.security.DefaultAuthenticationProvider;
import com.vmware.vise.security.SecondaryAuthenticationHandler;
import com.vmware.vise.security.SessionManagementFilter;
import com.vmware.vise.security.authentication.PrimaryAuthenticationHandler;
import com.vmware.vise.security.session.UserSessionListener;
import com.vmware.vise.security.spring.LoginProcessingFilter;
import com.vmware.vise.store.PersistenceService;
import com.vmware.vise.store.impl.PersistenceServiceImpl;
import com.vmware.vise.util.client.configuration.ClientCapabilitiesService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.client.configuration.impl.ClientCapabilitiesServiceImpl;
import com.vmware.vise.util.client.configuration.impl.ConfigurationServiceImpl;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.impl.FeatureStateServiceImpl;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.net.ssl.SSLConfigurationProviderBuilder;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.util.service.impl.InMemoryServiceRegistry;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.util.sidecar.impl.SidecarUrlServiceImpl;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.data.adapter.ManagedObjectReferenceAdapter;
import com.vmware.vise.vim.data.adapter.VimDataAdapter;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.impl.LookupServiceImpl;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.security.sso.SsoServiceProvider;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.format.FormatterRegistry;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Controller;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The start of the web client server. It reads the settings ({@value #SETTINGS} on the class
 * path), starts an embedded OSGi framework, builds the platform (data service, mutation service,
 * service registry, the managed-object adapters) and registers its services in the OSGi
 * registry, loads the Spring context of every part ({@code META-INF/spring/<part>-context.xml} on
 * the class path) through 004's {@link XmlConfigOsgiApplicationContext}, hands the parts'
 * property providers and data adapters to the service registry and their mutation providers to
 * the mutation service, and serves HTTP with embedded Tomcat: the session filter, the login
 * sequence ({@link DefaultAuthenticationProvider} with the parts' authentication handlers and
 * user session listeners, behind {@link LoginProcessingFilter}) and the logout, the parts'
 * filters, servlets, controllers and request handlers (the remote plug-in API's under
 * {@value #API_PATH}), and the platform's data, mutation and remoting endpoints
 * ({@link PlatformEndpoints}).
 */
public class WebClientServer {
   private static final Log _logger = LogFactory.getLog(WebClientServer.class);

   public static final String SETTINGS = "webclient.properties";

   private static final String SYSTEM_PREFIX = "system.";
   private static final String PART_CONTEXTS = "classpath*:META-INF/spring/*-context.xml";
   private static final String PROPERTY_PROVIDER_BEAN = PropertyProviderBean.class.getName();
   private static final String DATA_PROVIDER_ADAPTER = DataProviderAdapter.class.getName();
   /** The logout route; the part's handler there is run by the platform's logout filter. */
   static final String LOGOUT_URL = "/logout";
   /** The routes of the remote plug-in API: its controllers have a name or alias below it. */
   static final String API_PATH = "/api/ui";
   /** The route of the servlet that writes the error pages. */
   private static final String ERROR_PAGE = "/error";
   /** A bean's alias "remoting:<name>" makes it the remoting destination of that name. */
   private static final String REMOTING_PREFIX = "remoting:";

   private final Properties _settings;
   private final InMemoryServiceRegistry _serviceRegistry = new InMemoryServiceRegistry();
   private final MutationServiceImpl _mutationService = new MutationServiceImpl();
   private final List<XmlConfigOsgiApplicationContext> _parts =
         new ArrayList<XmlConfigOsgiApplicationContext>();
   private Framework _framework;
   private BundleContext _bundleContext;
   private DataService _dataService;
   private ObjectReferenceService _objectReferenceService;
   private SsoService _ssoService;
   private Tomcat _tomcat;

   /* what the parts contribute to the web application and to the login sequence */
   private final Map<String, Object> _apiBeans = new LinkedHashMap<String, Object>();
   private final Map<String, Filter> _filters = new LinkedHashMap<String, Filter>();
   private final Map<String, Servlet> _servlets = new LinkedHashMap<String, Servlet>();
   private final List<Converter<?, ?>> _converters = new ArrayList<Converter<?, ?>>();
   private final Map<String, Object> _destinations = new LinkedHashMap<String, Object>();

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
      // the parts' SSO servers are known now
      export(SsoServiceManager.class,
            new SsoServiceManager(_ssoService, services(SsoServiceProvider.class)));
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
   private void buildPlatform() throws GeneralSecurityException {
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
      buildSignIn(configuration);
   }

   /**
    * Creates the services of sign-in that the parts share and registers them: the stores and
    * capabilities of the client, the lookup service of the settings ({@code lookup.url}, and the
    * ids of this node there, {@code lookup.localHostId} and {@code lookup.localNodeId}), the SSO
    * server's services, and the client's own account on it ({@code sso.solutionUser}), whose
    * certificate the certificate authority of the SSO server's node issues at each start.
    */
   private void buildSignIn(ConfigurationService configuration) throws GeneralSecurityException {
      SsoServiceLocator locator = new SsoServiceLocator();
      ServicePrincipal principal = new ServicePrincipal(_settings.getProperty("sso.solutionUser"));
      export(PersistenceService.class, new PersistenceServiceImpl());
      export(ClientCapabilitiesService.class, new ClientCapabilitiesServiceImpl(configuration));
      export(SSLConfigurationProvider.class, new SSLConfigurationProviderBuilder().build());
      export(SidecarUrlService.class, new SidecarUrlServiceImpl());
      export(KeystoreService.class, new KeystoreService());
      export(ExtensionService.class, new ExtensionServiceImpl());
      export(LookupService.class, new LookupServiceImpl(URI.create(_settings.getProperty("lookup.url")),
            _settings.getProperty("lookup.localHostId"), _settings.getProperty("lookup.localNodeId")));
      export(SsoServiceLocator.class, locator);
      export(com.vmware.vcenter.apigw.api.sso.SsoService.class,
            new com.vmware.vcenter.apigw.api.sso.SsoService());
      export(ServicePrincipal.class, principal);
      export(ApiGatewaySessionManager.class, new ApiGatewaySessionManager());

      SsoServicesFederation sso = locator.getSsoServicesFederation(
            com.vmware.sso.tokenmgmt.SsoDomainHelper.getLocal());
      URI stsUrl = sso.getStsEndpointInfo().getUri();
      KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
      Request request = new Request();
      request.setName(principal.getName());
      long now = System.currentTimeMillis();
      X509Certificate certificate = new VMCAClient(stsUrl.getHost()).getCertificate(request,
            keyPair, new Date(now), new Date(now + TimeUnit.DAYS.toMillis(365)));
      SecurityTokenService sts;
      try {
         sts = DefaultSecurityTokenServiceFactory.getSecurityTokenService(
               new SecurityTokenServiceConfig(
                     new SecurityTokenServiceConfig.ConnectionConfig(stsUrl.toURL(), null, null),
                     null, null, new SecurityTokenServiceConfig.HolderOfKeyConfig(
                           keyPair.getPrivate(), certificate, null)));
      } catch (MalformedURLException e) {
         throw new IllegalArgumentException("Not a URL of the token service: " + stsUrl, e);
      }
      SsoSolutionUser solutionUser = new SsoSolutionUser(certificate, keyPair.getPrivate(), sts);
      SsoUtil.setSolutionUser(solutionUser);
      _ssoService = new SsoService(new SsoServerInfo(stsUrl.toString(),
            sso.getAdminSvcEndpointInfo().getUri().toString(),
            sso.getWebSsoEndpointInfo().getUri().toString(), null), sts, solutionUser);
      export(SsoSolutionUser.class, solutionUser);
      export(SsoService.class, _ssoService);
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
            boolean api = false;
            for (String route : routes(part, name)) {
               api |= route.startsWith(API_PATH);
            }
            (api ? _apiBeans : webBeans).put(name, part.getBean(name));
         }
         for (Map.Entry<String, HttpRequestHandler> handler :
               part.getBeansOfType(HttpRequestHandler.class).entrySet()) {
            for (String route : routes(part, handler.getKey())) {
               if (route.startsWith("/")) {
                  webBeans.put(route, handler.getValue());
               }
            }
         }
         for (Map.Entry<String, Filter> filter : part.getBeansOfType(Filter.class).entrySet()) {
            for (String route : routes(part, filter.getKey())) {
               if (route.startsWith("/")) {
                  _filters.put(route, filter.getValue());
               }
            }
         }
         for (Map.Entry<String, Servlet> servlet : part.getBeansOfType(Servlet.class).entrySet()) {
            for (String route : routes(part, servlet.getKey())) {
               if (route.startsWith("/")) {
                  _servlets.put(route, servlet.getValue());
               }
            }
         }
         for (String name : part.getBeanDefinitionNames()) {
            for (String route : routes(part, name)) {
               if (route.startsWith(REMOTING_PREFIX)) {
                  _destinations.put(route.substring(REMOTING_PREFIX.length()), part.getBean(name));
               }
            }
         }
         for (Converter<?, ?> converter : part.getBeansOfType(Converter.class).values()) {
            _converters.add(converter);
         }
      }
      return webBeans;
   }

   /**
    * @return the bean's name and aliases
    */
   private static List<String> routes(XmlConfigOsgiApplicationContext part, String beanName) {
      List<String> routes = new ArrayList<String>();
      routes.add(beanName);
      Collections.addAll(routes, part.getAliases(beanName));
      return routes;
   }

   /**
    * @return the OSGi services the parts (or the platform) registered under the type's name or
    *       under one of the other names, each once
    */
   @SuppressWarnings("unchecked")
   private <T> List<T> services(Class<T> type, Class<?>... otherNames)
         throws InvalidSyntaxException {
      List<T> services = new ArrayList<T>();
      List<Class<?>> names = new ArrayList<Class<?>>();
      names.add(type);
      Collections.addAll(names, otherNames);
      for (Class<?> name : names) {
         ServiceReference<?>[] references = _bundleContext.getServiceReferences(name.getName(), null);
         if (references == null) {
            continue;
         }
         Arrays.sort(references);
         for (int i = references.length - 1; i >= 0; i--) {
            T service = (T) _bundleContext.getService(references[i]);
            if (services.stream().noneMatch(known -> known == service)) {
               services.add(service);
            }
         }
      }
      return services;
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
    * Serves HTTP: the session filter first, then the login sequence ({@value
    * LoginProcessingFilter#LOGIN_URL}, also for the sign-in handlers' forwards) and the logout
    * ({@value #LOGOUT_URL}: the part's handler there, then the end of the HTTP session), then the
    * parts' filters (each at the URL pattern its bean name or aliases give), one dispatcher
    * servlet for the parts' controllers and request handlers (each handler at the routes its bean
    * names and aliases that start with "/") and the platform's endpoints, one for the remote
    * plug-in API's controllers under {@value #API_PATH}, and the parts' servlets at their routes,
    * the one at {@value #ERROR_PAGE} writing the error pages.
    */
   private void startTomcat(final Map<String, Object> webBeans) throws Exception {
      final Object logout = webBeans.remove(LOGOUT_URL);
      final PlatformEndpoints endpoints = new PlatformEndpoints(_dataService,
            _objectReferenceService, _mutationService, _destinations);
      AnnotationConfigWebApplicationContext web = new AnnotationConfigWebApplicationContext();
      web.register(WebMvcConfiguration.class);
      web.addBeanFactoryPostProcessor((ConfigurableListableBeanFactory beanFactory) -> {
         beanFactory.registerSingleton("platformEndpoints", endpoints);
         webBeans.forEach(beanFactory::registerSingleton);
         registerConverters(beanFactory);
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
      addFilter(context, "sessionManagement", new SessionManagementFilter(), "/*");
      // the login sequence of the authentication handlers and session listeners the parts register
      List<PrimaryAuthenticationHandler> primaryHandlers =
            services(PrimaryAuthenticationHandler.class);
      if (!primaryHandlers.isEmpty()) {
         DefaultAuthenticationProvider provider = new DefaultAuthenticationProvider(
               primaryHandlers.get(0),
               services(SecondaryAuthenticationHandler.class,
                     com.vmware.vise.security.authentication.SecondaryAuthenticationHandler.class),
               services(UserSessionListener.class, com.vmware.vise.security.UserSessionListener.class),
               services(ClientSessionEndListener.class));
         addFilter(context, "login", new LoginProcessingFilter(provider),
               LoginProcessingFilter.LOGIN_URL, DispatcherType.REQUEST, DispatcherType.FORWARD);
         // the end of an HTTP session (logout or expiry) ends its user session
         ((StandardContext) context).addApplicationLifecycleListener(provider);
      }
      if (logout instanceof HttpRequestHandler) {
         LogoutFilter logoutFilter = new LogoutFilter((request, response, authentication) -> {
            // the part's handler has answered
         }, (request, response, authentication) -> {
            try {
               ((HttpRequestHandler) logout).handleRequest(request, response);
            } catch (IOException | javax.servlet.ServletException e) {
               throw new IllegalStateException("The logout handler failed", e);
            }
         }, new SecurityContextLogoutHandler());
         logoutFilter.setFilterProcessesUrl(LOGOUT_URL);
         addFilter(context, "logout", logoutFilter, LOGOUT_URL);
      }
      for (Map.Entry<String, Filter> filter : _filters.entrySet()) {
         addFilter(context, "filter " + filter.getKey(), filter.getValue(), filter.getKey());
      }
      ((StandardContext) context).addApplicationLifecycleListener(new ContextLoaderListener(web));
      Wrapper dispatcher = Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(web));
      dispatcher.setLoadOnStartup(1);
      context.addServletMappingDecoded("/", "dispatcher");
      if (!_apiBeans.isEmpty()) {
         AnnotationConfigWebApplicationContext api = new AnnotationConfigWebApplicationContext();
         api.register(WebMvcConfiguration.class);
         api.addBeanFactoryPostProcessor((ConfigurableListableBeanFactory beanFactory) -> {
            _apiBeans.forEach(beanFactory::registerSingleton);
            registerConverters(beanFactory);
         });
         Wrapper apiDispatcher = Tomcat.addServlet(context, "api", new DispatcherServlet(api));
         apiDispatcher.setLoadOnStartup(1);
         context.addServletMappingDecoded(API_PATH + "/*", "api");
      }
      for (Map.Entry<String, Servlet> servlet : _servlets.entrySet()) {
         String name = "servlet " + servlet.getKey();
         Tomcat.addServlet(context, name, servlet.getValue());
         context.addServletMappingDecoded(servlet.getKey(), name);
      }
      if (_servlets.containsKey(ERROR_PAGE)) {
         ErrorPage errorPage = new ErrorPage();
         errorPage.setLocation(ERROR_PAGE);
         context.addErrorPage(errorPage);
      }
      _tomcat.start();
   }

   private void registerConverters(ConfigurableListableBeanFactory beanFactory) {
      for (int i = 0; i < _converters.size(); i++) {
         beanFactory.registerSingleton("converter" + i, _converters.get(i));
      }
   }

   private static void addFilter(Context context, String name, Filter filter, String urlPattern,
         DispatcherType... dispatchers) {
      FilterDef def = new FilterDef();
      def.setFilterName(name);
      def.setFilter(filter);
      context.addFilterDef(def);
      FilterMap map = new FilterMap();
      map.setFilterName(name);
      map.addURLPattern(urlPattern);
      for (DispatcherType dispatcher : dispatchers) {
         map.setDispatcher(dispatcher.name());
      }
      context.addFilterMap(map);
   }

   /** Spring MVC for the dispatcher servlets, with the converters the parts declare. */
   @Configuration
   @EnableWebMvc
   static class WebMvcConfiguration implements WebMvcConfigurer {
      private final ObjectProvider<Converter<?, ?>> _converters;

      WebMvcConfiguration(ObjectProvider<Converter<?, ?>> converters) {
         _converters = converters;
      }

      @Override
      public void addFormatters(FormatterRegistry registry) {
         _converters.orderedStream().forEach(registry::addConverter);
      }
   }
}

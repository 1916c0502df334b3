package com.vmware.vise.server;

import com.vmware.bifrost.bus.EventBus;
import com.vmware.certificate.Request;
import com.vmware.certificate.VMCAClient;
import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.PredicateProperty;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.model.QueryModel;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.provider.vcenter.VcenterDataProviderFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.o6jia.context.XmlConfigOsgiApplicationContext;
import com.vmware.vcenter.apigw.api.ApiGatewaySessionManager;
import com.vmware.vcenter.apigw.api.sso.ServicePrincipal;
import com.vmware.vcenter.apigw.api.sso.SsoServiceLocator;
import com.vmware.vcenter.apigw.api.sso.SsoServicesFederation;
import com.vmware.vcenter.hlm.Community;
import com.vmware.vcenter.hvc.Links;
import com.vmware.vcenter.hvc.management.Administrators;
import com.vmware.vcenter.vm_template.library_items.Versions;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.QueryFilterRegistry;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.cis.DataServiceQueryProvider;
import com.vmware.vise.data.cis.QueryServicePropertyProvider;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.mutation.impl.MutationServiceImpl;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.data.query.impl.DataServiceAdapterRegistrar;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryImpl;
import com.vmware.vise.data.query.impl.DataServiceImpl;
import com.vmware.vise.data.query.impl.ExpressionProviderAdapter;
import com.vmware.vise.data.query.impl.ObjectReferenceServiceImpl;
import com.vmware.vise.data.query.impl.ServicePropertyProviderAdapter;
import com.vmware.vise.data.query.impl.SubTypeResolver;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.impl.QueryHelperServiceImpl;
import com.vmware.vise.data.query.util.impl.QuerySpecBuilderImpl;
import com.vmware.vise.data.uri.ResourceTypeResolverRegistry;
import com.vmware.vise.data.uri.impl.ResourceTypeResolverRegistryImpl;
import com.vmware.vise.extensionfw.ExtensionObjectFilter;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.RemotePluginRegistry;
import com.vmware.vise.extensionfw.RemotePluginRegistryImpl;
import com.vmware.vise.extensionfw.impl.ExtensionServiceImpl;
import com.vmware.vise.extensionfw.impl.plugin.PluginManifestConfigurationManager;
import com.vmware.vise.extensionfw.impl.plugin.PluginManifestConfigurationManagerImpl;
import com.vmware.vise.metadata.MetadataService;
import com.vmware.vise.metadata.impl.BundleMetadataRegistrar;
import com.vmware.vise.metadata.impl.MetadataServiceImpl;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;
import com.vmware.vise.metadata.impl.ObjectModelProviderRegistryImpl;
import com.vmware.vise.plugin.authn.SamlHokRestSignatureCalculator;
import com.vmware.vise.plugin.authn.SamlHokRestSignatureCalculatorImpl;
import com.vmware.vise.plugin.extension.install.SolutionInstallTokenService;
import com.vmware.vise.plugin.extension.install.SolutionInstallTokenServiceImpl;
import com.vmware.vise.plugin.registration.VcExtensionRegistrar;
import com.vmware.vise.plugin.registration.VcExtensionRegistrarImpl;
import com.vmware.vise.plugin.session.RemotePluginSessionManager;
import com.vmware.vise.plugin.session.RemotePluginSessionManagerImpl;
import com.vmware.vise.reporting.ReportGenerator;
import com.vmware.vise.reporting.service.DownloadService;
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
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.util.sidecar.impl.SidecarUrlServiceImpl;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.cm.UserSpecificCmFactory;
import com.vmware.vise.vim.commons.VcServiceHelper;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.data.adapter.ClusterPropertyProvider;
import com.vmware.vise.vim.data.adapter.ManagedObjectReferenceAdapter;
import com.vmware.vise.vim.data.adapter.ManagedObjectDerivedProperties;
import com.vmware.vise.vim.data.adapter.ManagedTypeExpressionProvider;
import com.vmware.vise.vim.data.adapter.VapiDataAdapter;
import com.vmware.vise.vim.data.adapter.TagDataAdapter;
import com.vmware.vise.vim.data.adapter.VimDataAdapter;
import com.vmware.vise.vim.http.transport.data.IDownloadHandler;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.impl.LookupServiceImpl;
import com.vmware.vise.vim.messaging.marshall.Marshaller;
import com.vmware.vise.vim.security.AuthorizationService;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.security.sso.SsoServiceProvider;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vise.vim.vapi.StaticEndpointVapiConnectionManagerFactory;
import com.vmware.vise.vim.vapi.VapiConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanDefinition;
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
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * The start of the web client server. It reads the settings ({@value #SETTINGS} on the class
 * path), starts an embedded OSGi framework, builds the platform (data service, mutation service,
 * service registry, the managed-object adapters) and registers its services in the OSGi
 * registry, loads the Spring context of every part ({@code META-INF/spring/<part>-context.xml} on
 * the class path) through 004's {@link XmlConfigOsgiApplicationContext}, hands the parts'
 * property providers and data adapters to the service registry (or, for an adapter that names
 * its types by a public {@code getProvidedTypes()} instead of {@code @type}, to the data service
 * directly) and their mutation providers to the mutation service, their beans with query-library
 * properties ({@code @PropertyProvider}, {@code @DerivedProperty}, {@code @PredicateProperty},
 * {@code @QueryModel}) to the query service factory, their expression providers and query filter
 * builders to the platform's, and serves HTTP with embedded Tomcat: the session filter, the login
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
   /** The metadata of the properties the platform serves: the units they are formatted by. */
   private static final String PLATFORM_METADATA = "META-INF/metadata/003_vmware-metadata.xml";
   private static final String PROPERTY_PROVIDER_BEAN = PropertyProviderBean.class.getName();
   private static final String DATA_PROVIDER_ADAPTER = DataProviderAdapter.class.getName();
   /** The logout route; the part's handler there is run by the platform's logout filter. */
   static final String LOGOUT_URL = "/logout";
   /** The sign-in route, where a logout that the part's handler did not answer ends. */
   static final String SIGN_IN_ROUTE = "/login";
   /** The routes of the remote plug-in API: its controllers have a name or alias below it. */
   static final String API_PATH = "/api/ui";
   /** A route that ends so serves the paths below it, as a servlet of its own. */
   private static final String PATH_ROUTE = "/*";
   /** The route of the parts' file downloads: the path below it names the download. */
   private static final String DOWNLOAD = "/download/*";
   /** The class-path folder of the JSP pages the parts ship. */
   private static final String WEB_RESOURCES = "META-INF/resources";
   /** The route of the servlet that writes the error pages. */
   private static final String ERROR_PAGE = "/error";
   /** A bean's alias "remoting:<name>" makes it the remoting destination of that name. */
   private static final String REMOTING_PREFIX = "remoting:";
   /** The parts' resolvers of error stacks, which 024's registrar reads from the service registry. */
   private static final String ERROR_STACK_RESOLVER =
         "com.vmware.vsphere.client.common.error.ErrorStackResolver";
   /** "${name}" in a setting's value stands for the setting of that name. */
   private static final Pattern SETTING_REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");
   @SuppressWarnings("unchecked")
   private static final Class<? extends Annotation>[] QUERY_ANNOTATIONS = new Class[] {
         PropertyProvider.class, DerivedProperty.class, PredicateProperty.class };

   private final Properties _settings;
   private final InMemoryServiceRegistry _serviceRegistry = new InMemoryServiceRegistry();
   private MutationServiceImpl _mutationService;
   private final List<XmlConfigOsgiApplicationContext> _parts =
         new ArrayList<XmlConfigOsgiApplicationContext>();
   private Framework _framework;
   private BundleContext _bundleContext;
   private DataService _dataService;
   private DataServiceExtensionRegistryImpl _registry;
   private ObjectReferenceService _objectReferenceService;
   private DataServiceQueryProvider _queryProvider;
   private QueryServiceFactory _queryServiceFactory;
   private ExpressionProviderAdapter _expressions;
   private QueryFilterRegistry _queryFilters;
   private ThreadPoolExecutor _threadPool;
   private SsoService _ssoService;
   private ExtensionServiceImpl _extensionService;
   private Tomcat _tomcat;
   /* the remote plug-in API's sessions and solution install tokens */
   private final RemotePluginSessionManagerImpl _pluginSessions = new RemotePluginSessionManagerImpl();
   private final SolutionInstallTokenServiceImpl _installTokens = new SolutionInstallTokenServiceImpl();

   /* what the parts contribute to the web application and to the login sequence */
   private final Map<String, Object> _apiBeans = new LinkedHashMap<String, Object>();
   private final List<Map.Entry<String, Filter>> _filters = new ArrayList<Map.Entry<String, Filter>>();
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
         _settings.setProperty(key,
               resolveSetting(_settings.getProperty(key), new ArrayList<String>()));
         if (key.startsWith(SYSTEM_PREFIX)) {
            System.setProperty(key.substring(SYSTEM_PREFIX.length()), _settings.getProperty(key));
         }
      }
      startFramework();
      buildPlatform();
      Map<String, Object> webBeans = loadParts();
      // the parts' data providers of each manager server answer queries of the query library
      for (VcenterDataProviderFactory factory : services(VcenterDataProviderFactory.class)) {
         _queryProvider.register(factory);
      }
      // the parts' extension filters (040's perspectives) filter the extensions' objects
      _extensionService.setFilters(services(ExtensionObjectFilter.class));
      // the parts' SSO servers are known now
      export(SsoServiceManager.class,
            new SsoServiceManager(_ssoService, services(SsoServiceProvider.class)));
      startTomcat(webBeans);
      _logger.info("Web client server listening on port " + getPort());
   }

   /**
    * @return the value with each "${name}" replaced by the setting of that name, itself resolved;
    *       a reference to no setting, or back to one being resolved, stays as it is
    */
   private String resolveSetting(String value, List<String> resolving) {
      Matcher reference = SETTING_REFERENCE.matcher(value);
      StringBuilder resolved = new StringBuilder();
      while (reference.find()) {
         String name = reference.group(1);
         String setting = _settings.getProperty(name);
         if (setting != null && !resolving.contains(name)) {
            resolving.add(name);
            setting = resolveSetting(setting, resolving);
            resolving.remove(resolving.size() - 1);
         } else {
            setting = reference.group();
         }
         reference.appendReplacement(resolved, Matcher.quoteReplacement(setting));
      }
      return reference.appendTail(resolved).toString();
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
      if (_threadPool != null) {
         _threadPool.shutdownNow();
      }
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
      forwardToServiceRegistry(ERROR_STACK_RESOLVER);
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
      new BundleMetadataRegistrar(PLATFORM_METADATA);
      ObjectModelProviderRegistryImpl objectModels = new ObjectModelProviderRegistryImpl();
      SubTypeResolver subTypeResolver = new SubTypeResolver(objectModels);
      DataServiceExtensionRegistryImpl registry =
            new DataServiceExtensionRegistryImpl(metadataRegistry, subTypeResolver);
      _registry = registry;
      registry.registerObjectReferenceAdapter(ManagedObjectReference.class,
            new ManagedObjectReferenceAdapter());
      ResourceTypeResolverRegistryImpl resourceTypes = new ResourceTypeResolverRegistryImpl();
      registry.registerObjectReferenceAdapter(URI.class, resourceTypes);
      _objectReferenceService = new ObjectReferenceServiceImpl(registry);
      _mutationService = new MutationServiceImpl(_objectReferenceService);
      QuerySpecBuilder querySpecBuilder = new QuerySpecBuilderImpl(_objectReferenceService);
      _dataService = new DataServiceImpl(registry, metadataRegistry, objectModels,
            _objectReferenceService, querySpecBuilder, subTypeResolver);
      new DataServiceAdapterRegistrar(registry, _serviceRegistry);
      new VimDataAdapter(registry);
      new TagDataAdapter(registry);
      ServicePropertyProviderAdapter clusters = new ServicePropertyProviderAdapter(new ClusterPropertyProvider());
      registry.registerDataAdapter(clusters, clusters.getProvidedTypeInfos());
      _expressions = new ExpressionProviderAdapter(registry, _dataService);
      _expressions.register(new ManagedTypeExpressionProvider());
      // the query library over the data service, and its properties in the data service
      _queryProvider = new DataServiceQueryProvider(_dataService, _objectReferenceService);
      _queryServiceFactory = new QueryServiceFactory(_queryProvider);
      _queryServiceFactory.register(ManagedObjectDerivedProperties.class);
      new QueryServicePropertyProvider(registry, _queryServiceFactory.getQueryService());
      _queryFilters = new QueryFilterRegistry(_queryServiceFactory.getQueryService());
      ConfigurationService configuration = new ConfigurationServiceImpl(_settings);

      export(DataService.class, _dataService);
      // the UI's queries with constraints (task lists, issues) call the data service's getData
      _destinations.put("dataService", _dataService);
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
      export(QueryServiceFactory.class, _queryServiceFactory);
      export(QueryBindingServiceFactory.class, new QueryBindingServiceFactory(_queryServiceFactory));
      export(TaskMonitor.class, new TaskMonitor());
      export(AuthorizationService.class, new AuthorizationService(_dataService));
      export(LegacyAuthorizationService.class, new LegacyAuthorizationService(_dataService));
      export(VcServiceHelper.class, VcServiceHelper.getInstance());
      export(ReportGenerator.class, new ReportGenerator());
      DownloadService downloads = new DownloadService();
      export(DownloadService.class, downloads);
      // the files it keeps are downloaded at /download/<id>
      export(IDownloadHandler.class, downloads);
      export(Marshaller.class, new Marshaller());
      export(EventBus.class, new EventBus());
      // a signed-in user opens plug-in sessions and issues solution install tokens through them
      export(RemotePluginSessionManager.class, _pluginSessions);
      export(ClientSessionEndListener.class, _pluginSessions);
      _destinations.put("remotePluginSessionManager", _pluginSessions);
      export(SolutionInstallTokenService.class, _installTokens);
      _destinations.put("solutionInstallTokenService", _installTokens);
      export(VcExtensionRegistrar.class, new VcExtensionRegistrarImpl());
      RemotePluginRegistry pluginRegistry = new RemotePluginRegistryImpl();
      export(RemotePluginRegistry.class, pluginRegistry);
      // the plug-ins' manifests and the holder-of-key signature of 023's SAML token push
      export(PluginManifestConfigurationManager.class,
            new PluginManifestConfigurationManagerImpl(pluginRegistry, new KeystoreService()));
      export(SamlHokRestSignatureCalculator.class, new SamlHokRestSignatureCalculatorImpl());
      _threadPool = new ThreadPoolExecutor(8, 8, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>()) {
         @Override
         protected void afterExecute(Runnable task, Throwable error) {
            // a pooled thread keeps no request of a task it has run (the request ends with its call)
            SessionUtil.setHttpRequest(null);
         }
      };
      export(ThreadPoolExecutor.class, _threadPool);
      export(UserSpecificCmFactory.class, new UserSpecificCmFactory(new ComponentManagerService(
            URI.create(_settings.getProperty("cm.url")), _settings.getProperty("lookup.localHostId"))));
      buildSignIn(configuration);
      buildVapiServices();
   }

   /**
    * Registers the vAPI services the parts share, as stubs of the API gateway of the settings
    * ({@code apigw.url}), and the factory of connections to other vAPI endpoints.
    */
   private void buildVapiServices() {
      StaticEndpointVapiConnectionManagerFactory factory =
            new StaticEndpointVapiConnectionManagerFactory();
      export(StaticEndpointVapiConnectionManagerFactory.class, factory);
      VapiConnectionManager apiGateway = factory.newVapiConnectionManager(
            URI.create(_settings.getProperty("apigw.url")), null, null, null);
      for (Class<? extends com.vmware.vapi.bindings.Service> service : Arrays.asList(Versions.class,
            Community.class, Links.class, Administrators.class, com.vmware.cis.Tasks.class)) {
         export(service, apiGateway.createServiceStub(service));
      }
      // the content libraries, their items and the templates (VM and OVF) they hold as objects of
      // the data service
      new VapiDataAdapter(_registry, apiGateway, com.vmware.content.Library.class,
            com.vmware.content.library.Item.class, com.vmware.vcenter.vm_template.LibraryItems.class,
            com.vmware.content.type.ovf.OvfTemplate.class);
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
      export(SidecarUrlService.class, new SidecarUrlServiceImpl(_settings.getProperty("sidecar.address")));
      export(KeystoreService.class, new KeystoreService());
      _extensionService = new ExtensionServiceImpl();
      export(ExtensionService.class, _extensionService);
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
    * Loads each part's context and publishes its providers, adapters and mutation providers, and
    * registers its query-library beans, expression providers and query filter builders.
    *
    * @return the parts' controllers by bean name and request handlers by route
    */
   private Map<String, Object> loadParts() throws Exception {
      Map<String, Object> webBeans = new LinkedHashMap<String, Object>();
      Resource[] contexts = new PathMatchingResourcePatternResolver().getResources(PART_CONTEXTS);
      // a part's context on the class path twice (its resources folder before the build's) loads once
      Map<String, URL> byName = new LinkedHashMap<String, URL>();
      for (Resource context : contexts) {
         byName.putIfAbsent(context.getFilename(), context.getURL());
      }
      List<URL> urls = new ArrayList<URL>(byName.values());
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
         for (DataProviderAdapter bean : part.getBeansOfType(DataProviderAdapter.class).values()) {
            String[] providedTypes = providedTypes(bean);
            if (providedTypes != null) {
               _registry.registerDataAdapter(bean, providedTypes);
            } else {
               publish(DATA_PROVIDER_ADAPTER, bean);
            }
         }
         for (Object bean : singletons(part)) {
            if (hasQueryProperties(AopUtils.getTargetClass(bean))) {
               _queryServiceFactory.register(bean);
            }
         }
         for (ExpressionProvider bean : part.getBeansOfType(ExpressionProvider.class).values()) {
            _expressions.register(bean);
         }
         for (QueryFilterBuilder bean : part.getBeansOfType(QueryFilterBuilder.class).values()) {
            _queryFilters.register(bean);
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
               if (route.endsWith(PATH_ROUTE)) {
                  // the handler reads the path below its route as the request's path info
                  _servlets.put(route, handlerServlet(handler.getValue()));
               } else if (route.startsWith("/")) {
                  webBeans.put(route, handler.getValue());
               }
            }
         }
         for (Map.Entry<String, Filter> filter : part.getBeansOfType(Filter.class).entrySet()) {
            for (String route : routes(part, filter.getKey())) {
               if (route.startsWith("/")) {
                  _filters.add(new AbstractMap.SimpleImmutableEntry<String, Filter>(route,
                        filter.getValue()));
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
    * @return the types a data adapter that the service registry's registrar does not take (no
    *       {@code @type} or {@code ModelMetadata}, not dynamic) names by its public
    *       {@code getProvidedTypes()}; null for any other adapter
    */
   private static String[] providedTypes(DataProviderAdapter adapter) {
      Class<?> type = adapter.getClass();
      if (type.getAnnotation(type.class) != null || type.getAnnotation(ModelMetadata.class) != null
            || adapter instanceof DynamicProviderAdapter) {
         return null;
      }
      try {
         Method method = type.getMethod("getProvidedTypes");
         return method.getReturnType() == String[].class ? (String[]) method.invoke(adapter) : null;
      } catch (NoSuchMethodException e) {
         return null;
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("The types of the data adapter " + adapter
               + " cannot be read", e);
      }
   }

   /**
    * @return whether the class (or a super class) has methods of query-library properties or is
    *       a query model
    */
   private static boolean hasQueryProperties(Class<?> type) {
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
         if (c.isAnnotationPresent(QueryModel.class)) {
            return true;
         }
         for (Method method : c.getDeclaredMethods()) {
            for (Class<? extends Annotation> annotation : QUERY_ANNOTATIONS) {
               if (method.isAnnotationPresent(annotation)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * @return the part's eagerly created singleton beans, other than the proxies of the services
    *       it imports
    */
   private static List<Object> singletons(XmlConfigOsgiApplicationContext part) {
      List<Object> beans = new ArrayList<Object>();
      for (String name : part.getBeanDefinitionNames()) {
         BeanDefinition definition = part.getBeanDefinition(name);
         if (definition.isSingleton() && !definition.isLazyInit() && !definition.isAbstract()) {
            Object bean = part.getBean(name);
            if (bean != null && !AopUtils.isAopProxy(bean)) {
               beans.add(bean);
            }
         }
      }
      return beans;
   }

   /**
    * @return a servlet that hands its requests to the handler
    */
   private static Servlet handlerServlet(final HttpRequestHandler handler) {
      return new HttpServlet() {
         private static final long serialVersionUID = 1L;

         @Override
         protected void service(HttpServletRequest request, HttpServletResponse response)
               throws ServletException, IOException {
            handler.handleRequest(request, response);
         }
      };
   }

   /**
    * @return the servlet of the downloads: the first of the parts' download handlers (OSGi
    *       services) that serves the path below {@value #DOWNLOAD} writes the file; a request
    *       whose HTTP session has no signed-in user session is refused (HTTP 401)
    */
   private Servlet downloadServlet() {
      return new HttpServlet() {
         private static final long serialVersionUID = 1L;

         @Override
         protected void service(HttpServletRequest request, HttpServletResponse response)
               throws ServletException, IOException {
            if (!SessionUtil.isValidClientId(SessionUtil.getClientId(request.getSession(false)))) {
               response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No user session");
               return;
            }
            String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
            try {
               for (IDownloadHandler handler : services(IDownloadHandler.class)) {
                  if (handler.canHandleDownloadRequest(request, path)) {
                     handler.download(request, response);
                     return;
                  }
               }
            } catch (IOException | ServletException | RuntimeException e) {
               throw e;
            } catch (Exception e) {
               throw new ServletException("The download of " + path + " failed", e);
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No download " + path);
         }
      };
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
    * ({@value #LOGOUT_URL}: the part's handler there, then the end of the HTTP session, then the
    * sign-in route where the handler did not answer), then the
    * parts' filters (each at the URL pattern its bean name or aliases give), one dispatcher
    * servlet for the parts' controllers and request handlers (each handler at the routes its bean
    * names and aliases that start with "/") and the platform's endpoints, one for the remote
    * plug-in API's controllers under {@value #API_PATH}, the parts' servlets and the request
    * handlers whose routes end in {@value #PATH_ROUTE} at their routes, the one at
    * {@value #ERROR_PAGE} writing the error pages, the parts' downloads at {@value #DOWNLOAD},
    * and the JSP pages the parts ship below {@value #WEB_RESOURCES} on the class path.
    */
   private void startTomcat(final Map<String, Object> webBeans) throws Exception {
      final Object logout = webBeans.remove(LOGOUT_URL);
      final PlatformEndpoints endpoints = new PlatformEndpoints(_dataService,
            _objectReferenceService, _mutationService, _destinations, _queryFilters);
      AnnotationConfigWebApplicationContext web = new AnnotationConfigWebApplicationContext();
      web.register(WebMvcConfiguration.class);
      web.addBeanFactoryPostProcessor((ConfigurableListableBeanFactory beanFactory) -> {
         beanFactory.registerSingleton("platformEndpoints", endpoints);
         // the remote plug-in API's filter checks the tokens with these
         beanFactory.registerSingleton("remotePluginSessionManager", _pluginSessions);
         beanFactory.registerSingleton("solutionInstallTokenService", _installTokens);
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
      addJspPages(context);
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
            // the part's handler has answered, unless it had no SSO session to end (a password sign-in)
            if (!response.isCommitted()) {
               response.sendRedirect(SIGN_IN_ROUTE);
            }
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
      for (int i = 0; i < _filters.size(); i++) {
         Map.Entry<String, Filter> filter = _filters.get(i);
         addFilter(context, "filter " + i + " " + filter.getKey(), filter.getValue(),
               filter.getKey());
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
         context.addServletMappingDecoded(API_PATH + PATH_ROUTE, "api");
      }
      _servlets.put(DOWNLOAD, downloadServlet());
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

   /**
    * Serves the JSP pages of every {@value #WEB_RESOURCES} folder on the class path (a folder or
    * a jar) through Jasper's JSP servlet.
    */
   private void addJspPages(Context context) throws IOException, URISyntaxException {
      WebResourceRoot resources = new StandardRoot(context);
      Enumeration<URL> roots = getClass().getClassLoader().getResources(WEB_RESOURCES);
      while (roots.hasMoreElements()) {
         URL root = roots.nextElement();
         if ("file".equals(root.getProtocol())) {
            resources.addJarResources(new DirResourceSet(resources, "/",
                  Paths.get(root.toURI()).toString(), "/"));
         } else if ("jar".equals(root.getProtocol())) {
            String path = root.getPath();
            resources.addJarResources(new JarResourceSet(resources, "/",
                  Paths.get(new URI(path.substring(0, path.indexOf("!/")))).toString(),
                  "/" + WEB_RESOURCES));
         }
      }
      context.setResources(resources);
      // the pages use no tag libraries: the class path is not searched for them
      ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
      context.addServletContainerInitializer(new JasperInitializer(), null);
      Tomcat.addServlet(context, "jsp", new JspServlet()).setLoadOnStartup(1);
      context.addServletMappingDecoded("*.jsp", "jsp");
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

   /**
    * Spring MVC for the dispatcher servlets, with the converters the parts declare; controllers
    * answer JSON unless the request asks for another type (an XML writer is on the class path), a
    * model that a controller returns without a view included (e.g. an exception handler's map).
    */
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

      @Override
      public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
         configurer.defaultContentType(org.springframework.http.MediaType.APPLICATION_JSON);
      }

      @Override
      public void configureViewResolvers(ViewResolverRegistry registry) {
         registry.enableContentNegotiation(new MappingJackson2JsonView());
      }
   }
}

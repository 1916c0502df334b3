package com.vmware.vsphere.vcde.example;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.data.provider.ResourceModelProvider;
import com.vmware.cis.data.provider.ResourceModelTypes.Filter;
import com.vmware.cis.data.provider.ResourceModelTypes.PropertyPredicate;
import com.vmware.cis.data.provider.ResourceModelTypes.QuerySpec;
import com.vmware.cis.data.provider.ResourceModelTypes.ResourceItem;
import com.vmware.cis.data.provider.ResourceModelTypes.ResultSet;
import com.vmware.cis.data.provider.ResourceModelTypes.SortCriterion;
import com.vmware.cis.data.provider.metadata.SchemaProvider;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.security.AuthenticationHandler;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.common.services.lookup.CloudLookupManager;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.concurrent.impl.ExecutorFactory;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;
import com.vmware.vsphere.activities.CheckComputeStorageCompatibilityActivity;
import com.vmware.vsphere.activities.SelectCompatibleHostActivity;
import com.vmware.vsphere.common.authz.impl.AuthorizationFilter;
import com.vmware.vsphere.common.authz.impl.CommonServicesManagerImpl;
import com.vmware.vsphere.common.authz.impl.LocalMetadataConnectionManager;
import com.vmware.vsphere.common.authz.impl.MetadataConnectionManagerImpl;
import com.vmware.vsphere.common.authz.impl.PermissionValidatorImpl;
import com.vmware.vsphere.common.authz.impl.PrivilegeProviderImpl;
import com.vmware.vsphere.common.impl.SecurityContextSimpleActivityHook;
import com.vmware.vsphere.common.sessions.impl.InMemorySessionStoreImpl;
import com.vmware.vsphere.common.sessions.impl.Session;
import com.vmware.vsphere.dataprovider.impl.AsyncContextImpl;
import com.vmware.vsphere.dataprovider.impl.DefaultQuerySpecValidatorImpl;
import com.vmware.vsphere.dataprovider.impl.HibernateQueryServiceImpl;
import com.vmware.vsphere.dataprovider.impl.ResourceModelProviderImpl;
import com.vmware.vsphere.dataprovider.impl.SchemaProviderImpl;
import com.vmware.vsphere.dataprovider.impl.ServiceDataProviderImpl;
import com.vmware.vsphere.validators.PlacementValidator;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsValueInitializer;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsValueCollector;
import com.vmware.vsphere.vcde.persist.ConversationFactory;
import com.vmware.vsphere.vcde.scm.ScmCloudConfigurationServiceImpl;
import com.vmware.vsphere.vcde.trust.impl.NoVerificationTrustManagerConfigurationServiceImpl;
import com.vmware.vsphere.vcde.vspheremgmt.VsphereMgmtConfiguration;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollector;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollectorManager;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.impl.VcPropertyCollectorManagerImpl;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcCallProxy;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcServiceLocatorFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcenterServersInfoImpl;
import com.vmware.vsphere.vcde.vspheremgmt.session.auth.CmVcCredentialStore;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcExtensionManager;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcExtensionManagerImpl;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcPropertyCollectorTaskMonitor;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example of the vcde libraries: calls each job once and prints what it sent and what came back.
 * With "--mistake" each job is given a harmless mistake its code checks for.
 * <ul>
 * <li>configuration (file variant): read a value, change it, read it back;</li>
 * <li>data provider: a filtered, sorted and paged query of an in-memory database;</li>
 * <li>session store: create a session of a signed-in user and let it expire;</li>
 * <li>diagnostics: count a sample and dump all diagnostic values as JSON;</li>
 * <li>manager server (settings read from the shipped file): borrow a handle through the call
 * proxy and read the inventory, watch a machine and a task, register the extension;</li>
 * <li>placement (009's activities on the activity executor): select a host of a cluster that
 * reaches a datastore, and check a resource pool, host and datastore for a machine;</li>
 * <li>authorization filter, with the vAPI metadata of the metadata service: pass the calls of a
 * sample service that need no privilege or one the caller holds, refuse one;</li>
 * <li>local vAPI metadata: the privileges an operation needs, from metadata files.</li>
 * </ul>
 * What the service that uses the libraries hands them is supplied by {@link CallerServices}.
 * Usage: VcdeExample [--mistake] [working copy of the settings, default
 * target/vcde-example.properties]
 */
public class VcdeExample {

   private static final String SETTINGS = "vcde-example.properties";
   private static final String MODEL = "Item";
   /** The machine of stubs/inventory/067_vspheremgmt.json the manager-server jobs use. */
   private static final String EXAMPLE_VM = "vm-6701";
   /** Seconds the property collector waits for updates in one call. */
   private static final int WAIT_SECONDS = 2;
   /** The sample service behind the authorization filter, and the name of its operations' input. */
   static final String LIBRARY_ITEM = "com.vmware.content.library.item";
   static final String INPUT = "operation-input";
   /** The objects of stubs/inventory/067_vspheremgmt.json the placement jobs use. */
   static final String PLACEMENT_CLUSTER = "domain-c6701";
   static final String PLACEMENT_POOL = "resgroup-6701";
   static final String PLACEMENT_HOST = "host-6701";
   static final String PLACEMENT_DATASTORE = "datastore-6701";
   /** The local vAPI metadata files of the sample service, on the class path. */
   static final String LOCAL_METAMODEL = "metadata/content-metamodel.json";
   static final String LOCAL_PRIVILEGES = "metadata/content-privileges.json";

   public static void main(String[] args) throws Exception {
      List<String> arguments = new ArrayList<String>(Arrays.asList(args));
      boolean mistake = arguments.remove("--mistake");
      File settings = new File(arguments.isEmpty() ? "target/" + SETTINGS : arguments.get(0));

      configuration(settings, mistake);
      query(mistake);
      sessions(mistake);
      diagnostics(mistake);

      ScmCloudConfigurationServiceImpl shipped = new ScmCloudConfigurationServiceImpl();
      shipped.setDefaultPropertiesFile(SETTINGS);
      try (AnnotationConfigApplicationContext context = managerServer(shipped)) {
         call(context, shipped, mistake);
         watch(context, shipped, mistake);
         extension(context, shipped, mistake);
         placement(context, shipped, mistake);
      }
      authorization(shipped, mistake);
      localMetadata(mistake);
   }

   /** Reads and changes the dump interval in a copy of the shipped settings. */
   static void configuration(File settings, boolean mistake) throws Exception {
      System.out.println("== configuration (file " + settings + ")");
      if (!settings.exists()) {
         settings.getAbsoluteFile().getParentFile().mkdirs();
         try (InputStream in = VcdeExample.class.getResourceAsStream("/" + SETTINGS)) {
            Files.copy(in, settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
         }
      }
      ScmCloudConfigurationServiceImpl configuration = new ScmCloudConfigurationServiceImpl();
      configuration.setDefaultPropertiesFile(settings.getPath());
      String key = "diagnostics.jmxDump.interval";
      int interval = configuration.getInt(key);
      System.out.println("read " + key + " = " + interval);
      try {
         configuration.setProperty(key, mistake ? null : interval == 1800 ? 900 : 1800);
         System.out.println("set " + key + ", read back " + configuration.getInt(key));
      } catch (RuntimeException e) {
         System.out.println("refused: " + e);
      }
   }

   /** Queries items larger than 100 bytes, by name, second page of two. */
   static void query(boolean mistake) throws Exception {
      System.out.println("== data provider");
      SessionFactory sessionFactory = new Configuration()
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:vcde;DB_CLOSE_DELAY=-1")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop")
            .addAnnotatedClass(LibraryItem.class).buildSessionFactory();
      try {
         fill(sessionFactory);
         ServiceDataProviderImpl dataProvider = dataProvider(sessionFactory);

         QuerySpec spec = new QuerySpec();
         spec.setResourceModels(Collections.singletonList(MODEL));
         spec.setProperties(Arrays.asList(MODEL + "/name", MODEL + "/size", MODEL + "/type"));
         PropertyPredicate predicate = new PropertyPredicate();
         predicate.setProperty(MODEL + "/size");
         predicate.setOperator(mistake ? PropertyPredicate.ComparisonOperator.LIKE
               : PropertyPredicate.ComparisonOperator.GREATER);
         predicate.setComparableValue(new IntegerValue(100));
         Filter filter = new Filter();
         filter.setCriteria(Collections.singletonList(predicate));
         spec.setFilter(filter);
         SortCriterion sort = new SortCriterion();
         sort.setProperty(MODEL + "/name");
         sort.setSortDirection(SortCriterion.SortDirection.ASCENDING);
         spec.setSortCriteria(Collections.singletonList(sort));
         spec.setOffset(2L);
         spec.setLimit(2L);
         spec.setReturnTotalCount(true);
         System.out.println("query " + spec.getProperties() + " where size "
               + predicate.getOperator() + " 100 order by name offset 2 limit 2");

         AsyncContextImpl<ResultSet> result = new AsyncContextImpl<ResultSet>();
         try {
            dataProvider.query(spec, result);
            ResultSet resultSet = result.get();
            System.out.println("total " + resultSet.getTotalCount());
            for (ResourceItem item : resultSet.getItems()) {
               System.out.println("item " + item.getPropertyValues());
            }
         } catch (RuntimeException e) {
            System.out.println("refused: " + e);
         }
      } finally {
         sessionFactory.close();
      }
   }

   private static void fill(SessionFactory sessionFactory) {
      try (org.hibernate.Session session = sessionFactory.openSession()) {
         session.beginTransaction();
         String[][] items = { { "ubuntu.iso", "4000", "iso" }, { "readme.txt", "12", "file" },
               { "photon.ova", "900", "ovf" }, { "alpine.iso", "150", "iso" },
               { "notes.txt", "90", "file" }, { "centos.iso", "3000", "iso" } };
         for (int i = 0; i < items.length; i++) {
            session.save(new LibraryItem(i + 1, items[i][0], Long.parseLong(items[i][1]), items[i][2]));
         }
         session.getTransaction().commit();
      }
   }

   /** The data provider as a service wires it: schema, Hibernate mapping and query service. */
   private static ServiceDataProviderImpl dataProvider(SessionFactory sessionFactory) {
      Map<String, Properties> hibernateMap = new HashMap<String, Properties>();
      hibernateMap.put(MODEL, hibernate(LibraryItem.class.getName()));
      Map<String, Map<String, String>> properties = new LinkedHashMap<String, Map<String, String>>();
      for (String[] property : new String[][] { { "name", "STRING" }, { "size", "LONG" },
            { "type", "STRING" } }) {
         hibernateMap.put(property[0], hibernate(property[0]));
         Map<String, String> info = new HashMap<String, String>();
         info.put("filterable", "true");
         info.put("type", property[1]);
         properties.put(MODEL + "/" + property[0], info);
      }
      SchemaProviderImpl schemaProvider = new SchemaProviderImpl();
      schemaProvider.setSchemaInfo(Collections.singletonMap(MODEL, properties));

      HibernateQueryServiceImpl queryService = new HibernateQueryServiceImpl();
      queryService.setConversationFactory(new ConversationFactory(sessionFactory));
      ResourceModelProviderImpl modelProvider = new ResourceModelProviderImpl();
      modelProvider.setHibernateMap(hibernateMap);
      // the model provider's query service is injected, as in the service's context
      try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
         context.registerBean("queryService", HibernateQueryServiceImpl.class, () -> queryService);
         context.registerBean("modelProvider", ResourceModelProviderImpl.class, () -> modelProvider);
         context.refresh();
      }
      ServiceDataProviderImpl dataProvider = new ServiceDataProviderImpl();
      dataProvider.setQuerySpecValidator(new DefaultQuerySpecValidatorImpl());
      dataProvider.setDataProviders(
            Collections.<SchemaProvider, ResourceModelProvider> singletonMap(schemaProvider, modelProvider));
      return dataProvider;
   }

   private static Properties hibernate(String hibernateName) {
      Properties details = new Properties();
      details.setProperty("hibernateName", hibernateName);
      return details;
   }

   /** Creates a session of a signed-in user whose token lives one second, and lets it expire. */
   static void sessions(boolean mistake) throws InterruptedException {
      System.out.println("== session store");
      InMemorySessionStoreImpl store = new InMemorySessionStoreImpl();
      SamlToken token = StandInSts.authenticate("administrator@vsphere.local", "Admin!23", 1, false,
            false);
      Session session = store.createSession(token);
      System.out.println("created session " + session.getSessionId() + " of "
            + session.getPrincipalId() + ", sessions: " + store.getSessionCount()
            + ", of this user: " + store.getUserSessionCount(session.getPrincipalId()));
      String asked = mistake ? "no-such-session" : session.getSessionId();
      System.out.println("session " + asked + ": " + (store.getSession(asked) == null ? "none" : "found"));
      Thread.sleep(1500);
      int invalidated = store.invalidateSessions(60000);
      System.out.println("after 1.5 s: " + invalidated + " expired, sessions: " + store.getSessionCount());
   }

   /** Counts a sample of the example and dumps every provider's values. */
   static void diagnostics(boolean mistake) {
      System.out.println("== diagnostics");
      DiagnosticsLogger logger = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.API_CALLS,
            "Example");
      logger.addRateSample("exampleCall", Unit.MILLISECONDS, 42L);
      String metric = mistake ? "exampleCall" : "exampleCall_Milliseconds";
      System.out.println("metric " + metric + " = " + logger.getMetric(metric));
      System.out.println(DiagnosticsValueCollector.getInstance().getDiagnosticValuesAsJson().toString(2));
   }

   /**
    * The manager-server side of the libraries as the service's context joins it (profile
    * cls-enterprise), with the caller's services of {@link CallerServices}.
    */
   static AnnotationConfigApplicationContext managerServer(ConfigurationService settings)
         throws Exception {
      AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
      context.getEnvironment().setActiveProfiles("cls-enterprise");
      CallerServices.Tokens tokens = new CallerServices.Tokens(settings);
      CallerServices.TrustStore trustStore = new CallerServices.TrustStore();
      context.registerBean(AuthenticationUtil.class, () -> new CallerServices.Authentication(tokens));
      context.registerBean(ConfigurationService.class, () -> settings);
      context.registerBean(LookupManager.class, () -> new CallerServices.Lookup(settings));
      context.registerBean(CloudLookupManager.class, CallerServices.NoLinkedServers::new);
      context.registerBean(SecurityTokenManager.class, () -> tokens);
      context.registerBean(VSphereKeyStore.class, () -> trustStore);
      context.registerBean(ConnectionConfiguration.class);
      context.registerBean(NoVerificationTrustManagerConfigurationServiceImpl.class);
      context.registerBean(ListenableFutureFactory.class,
            () -> new ListenableFutureFactory(ExecutorFactory.createExecutor("vcde-futures", 2)));
      context.registerBean(VsphereMgmtConfiguration.class, () -> {
         VsphereMgmtConfiguration configuration = new VsphereMgmtConfiguration();
         configuration.setThreadPoolNamePrefix("vlsi");
         configuration.setCorePoolSize(2);
         configuration.setMaxPoolSize(8);
         configuration.setKeepAliveTime(60);
         configuration.setQueueSize(100);
         return configuration;
      }, definition -> definition.setInitMethodName("init"));
      context.registerBean(VcServiceLocatorFactory.class);
      context.registerBean(CmVcCredentialStore.class);
      context.registerBean(VcenterServersInfoImpl.class);
      context.registerBean(VcCallProxy.class);
      context.registerBean(VcVimHandleFactory.class);
      context.registerBean(IdUtils.class);
      context.registerBean(DiagnosticsValueInitializer.class);
      context.registerBean(VcPropertyCollectorManagerImpl.class, () -> {
         VcPropertyCollectorManagerImpl collectors = new VcPropertyCollectorManagerImpl();
         collectors.setMaxWaitSeconds(WAIT_SECONDS);
         return collectors;
      });
      context.registerBean(VcPropertyCollectorTaskMonitor.class);
      context.registerBean(VcExtensionManagerImpl.class);
      context.registerBean(PlacementValidator.class);
      context.registerBean(SimpleActivityExecutor.class, () -> new SimpleActivityExecutor(
            ExecutorFactory.createExecutor("vcde-activities", 2),
            Collections.singletonList(new SecurityContextSimpleActivityHook())));
      context.refresh();
      return context;
   }

   /** Borrows a handle to the manager server through the call proxy and reads its inventory. */
   static void call(ApplicationContext context, ConfigurationService settings, boolean mistake)
         throws Exception {
      System.out.println("== manager server: handle and call");
      VcVimHandleFactory handles = context.getBean(VcVimHandleFactory.class);
      String guid = mistake ? "00000000-0000-0000-0000-0000000000ff" : settings.getString("vc.guid");
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", EXAMPLE_VM, guid);
      System.out.println("call server " + guid + ": its datacenters and the power state of " + EXAMPLE_VM);
      try {
         String answer = context.getBean(VcCallProxy.class).invokeVcCall(guid, activeGuid -> {
            try (VcVimHandle handle = handles.borrow(activeGuid)) {
               return "server " + handle.getServerGuid() + " (" + handle.getSvc().getAboutinfo().fullName
                     + "): datacenters " + handle.getInventory().getDatacenters().get() + ", " + EXAMPLE_VM
                     + " " + handle.getInventory().getVmRunTimeAndCluster(vm).getKey().powerState;
            }
         });
         System.out.println(answer);
      } catch (RuntimeException e) {
         System.out.println("refused: " + e);
      }
   }

   /**
    * Powers a machine off and watches the machine and the task through the property collector: the
    * collector reports the machine entering its filter (the power state registered for it) and the
    * task's completion.
    */
   static void watch(ApplicationContext context, ConfigurationService settings, boolean mistake)
         throws Exception {
      System.out.println("== manager server: watch an object and a task");
      String guid = settings.getString("vc.guid");
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", EXAMPLE_VM, guid);
      VcPropertyCollectorManager collectors = context.getBean(VcPropertyCollectorManager.class);
      collectors.registerProperties(VirtualMachine.class, "runtime.powerState");
      VcPropertyCollector collector = collectors.getOrCreateVcPropertyCollector(guid);
      CountDownLatch connected = new CountDownLatch(1);
      collector.addVcConnectListener(connected::countDown);
      collector.addVmAddListener((object, version) -> System.out.println("entered the watch: " + object));
      try (VcVimHandle handle = context.getBean(VcVimHandleFactory.class).borrow(guid)) {
         collector.listenForModifications((object, property, value, op) -> System.out
               .println("changed: " + object + " " + property + " " + op + " " + value), vm);
         ManagedObjectReference task = handle.getInventory().getVm(vm).powerOff();
         System.out.println("powered off " + EXAMPLE_VM + ": task " + task);
         ListenableFuture<Object> done = handle.monitorTask(
               mistake ? new ManagedObjectReference(task.getType(), task.getValue()) : task);
         System.out.println("property collector connected: " + connected.await(4 * WAIT_SECONDS, TimeUnit.SECONDS));
         try {
            System.out.println("task reported: " + done.get(3 * WAIT_SECONDS, TimeUnit.SECONDS));
         } catch (TimeoutException e) {
            System.out.println("no task completion reported in " + 3 * WAIT_SECONDS
                  + " s; the task itself reads "
                  + handle.getInventory().getTask(task).getInfo().getState());
         }
      } catch (RuntimeException e) {
         System.out.println("refused: " + e);
      } finally {
         collectors.removePropertyCollector(guid);
      }
   }

   /** Registers the service's extension from its descriptor on the class path. */
   static void extension(ApplicationContext context, ConfigurationService settings, boolean mistake) {
      System.out.println("== manager server: register the extension");
      String descriptor = (mistake ? "no-" : "") + settings.getString("extension.descriptor");
      try {
         context.getBean(VcExtensionManager.class).registerExtension(descriptor).get(WAIT_SECONDS,
               TimeUnit.SECONDS);
         System.out.println("registered " + descriptor + "; the manager server was asked: " + lastJournalLine());
      } catch (AssertionError | Exception e) {
         System.out.println("refused: " + e);
      }
   }

   /**
    * Runs 009's placement activities on the activity executor for a signed-in user: selects a
    * compatible host of a cluster for a datastore (of the cluster's two hosts that reach it, one is in
    * maintenance), and checks a resource pool, host and datastore as a machine's placement.
    */
   static void placement(ApplicationContext context, ConfigurationService settings, boolean mistake)
         throws InterruptedException {
      System.out.println("== placement");
      String guid = settings.getString("vc.guid");
      // the other datastore is reached only by the host in maintenance
      String datastore = mistake ? "datastore-6702" : PLACEMENT_DATASTORE;
      ExecutionContext user = signedIn("administrator@vsphere.local", "Admin!23");
      SimpleActivityExecutor activities = context.getBean(SimpleActivityExecutor.class);
      for (SimpleActivity<?> activity : Arrays.<SimpleActivity<?>> asList(
            new SelectCompatibleHostActivity(guid, null, PLACEMENT_CLUSTER, datastore, user),
            new CheckComputeStorageCompatibilityActivity(guid, PLACEMENT_POOL, PLACEMENT_HOST, PLACEMENT_CLUSTER,
                  datastore, user))) {
         System.out.print(activity.getClass().getSimpleName() + " of cluster " + PLACEMENT_CLUSTER + " and "
               + datastore + ": ");
         try {
            System.out.println(activities.submit(activity).get());
         } catch (ExecutionException e) {
            System.out.println("refused: " + e.getCause());
         }
      }
   }

   private static String lastJournalLine() throws java.io.IOException {
      List<String> lines = Files.readAllLines(
            new File(System.getProperty("vmomi.standin.journal", "target/journal.log")).toPath());
      return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
   }

   /**
    * Calls a sample content-library service through the authorization filter as signed-in users:
    * listing needs no privilege and passes; deleting an item needs a privilege on it, which the
    * authorization service gives one user (stubs/inventory/067_vspheremgmt.json) and not the other.
    */
   static void authorization(ConfigurationService settings, boolean mistake) throws GeneralSecurityException {
      System.out.println("== authorization filter");
      AuthorizationFilter filter = authorizationFilter(settings);
      System.out.println("filter health: " + filter.getHealthStatus().getStatusCode());
      for (String[] call : new String[][] { { "administrator@vsphere.local", "Admin!23", "list" },
            { "content-editor@vsphere.local", "Editor!234", mistake ? "delet" : "delete" },
            { "administrator@vsphere.local", "Admin!23", "delete" } }) {
         StructValue input = "list".equals(call[2]) ? new StructValue(INPUT) : item("item-1");
         MethodResult result = invoke(filter, call[2], input, signedIn(call[0], call[1]));
         System.out.println("call " + LIBRARY_ITEM + "." + call[2] + " " + input + " as " + call[0] + ": "
               + (result.success() ? "passed, " + result.getOutput()
               : "refused, " + result.getError().getName() + ": " + ((StructValue) ((ListValue) result
                     .getError().getField("messages")).getList().get(0)).getString("default_message")));
      }
   }

   /**
    * The authorization filter in front of the sample service, with the common services of the
    * libraries: the privileges of the operations from the vAPI metadata service of the settings,
    * validated by the authorization service.
    */
   static AuthorizationFilter authorizationFilter(ConfigurationService settings) throws GeneralSecurityException {
      CallerServices.Tokens solution = new CallerServices.Tokens(settings);
      AuthorizationServiceClient client = new AuthorizationServiceClient(solution::getToken);
      client.init();
      AuthorizationFilter filter = new AuthorizationFilter((serviceId, operationId, input, ctx, result) -> result
            .setResult(MethodResult.newResult(new StringValue(serviceId + "." + operationId + " done"))));
      filter.setCommonServicesManager(new CommonServicesManagerImpl(solution, null, 0, null,
            new MetadataConnectionManagerImpl(URI.create(settings.getString("vapi.url"))),
            new PermissionValidatorImpl(client), null));
      return filter;
   }

   /**
    * The privileges that deleting an item of the sample service needs, from the local metadata files
    * of the service (metadata/ on the class path).
    */
   static void localMetadata(boolean mistake) throws Exception {
      System.out.println("== local vAPI metadata");
      String privileges = mistake ? "metadata/no-privileges.json" : LOCAL_PRIVILEGES;
      try {
         LocalMetadataConnectionManager metadata = new LocalMetadataConnectionManager(
               Collections.singletonList(resource(LOCAL_METAMODEL)), Collections.singletonList(resource(privileges)));
         PrivilegeProviderImpl privilegeProvider = new PrivilegeProviderImpl(metadata.getMetadataProvider(), null,
               0, null);
         System.out.println(LIBRARY_ITEM + ".delete of item-1 needs "
               + privilegeProvider.getPrivilegeInfo(LIBRARY_ITEM + ".delete", item("item-1")));
      } catch (RuntimeException e) {
         System.out.println("refused: " + e + ", " + e.getCause());
      }
   }

   /** The file of a resource of the example, or the name as given when there is none. */
   static String resource(String name) throws URISyntaxException {
      URL url = VcdeExample.class.getResource("/" + name);
      return url != null ? Paths.get(url.toURI()).toString() : name;
   }

   /** The input of the sample service's operations on an item. */
   static StructValue item(String id) {
      StructValue input = new StructValue(INPUT);
      input.setField("library_item_id", new StringValue(id));
      return input;
   }

   /** The context of a call whose caller signed in (to the sign-in stand-in) as that user. */
   static ExecutionContext signedIn(String userName, String password) {
      PrincipalId user = StandInSts.authenticate(userName, password, 600, false, false).getSubject();
      AuthenticationHandler.AuthenticationResult authenticated = new AuthenticationHandler.AuthenticationResult() {
         @Override
         public com.vmware.vapi.security.PrincipalId getUser() {
            return new com.vmware.vapi.security.PrincipalId() {
               @Override
               public String getName() {
                  return user.getName();
               }

               @Override
               public String getDomain() {
                  return user.getDomain();
               }
            };
         }

         @Override
         public List<com.vmware.vapi.security.PrincipalId> getGroups() {
            return Collections.emptyList();
         }
      };
      return new ExecutionContext(new ExecutionContext.ApplicationData(),
            key -> "authn_data_id".equals(key) ? authenticated : null);
   }

   /** Calls an operation of the sample service through the provider and gives its result. */
   static MethodResult invoke(ApiProvider provider, String operation, StructValue input, ExecutionContext context) {
      List<MethodResult> results = new ArrayList<MethodResult>();
      provider.invoke(LIBRARY_ITEM, operation, input, context, new AsyncHandle<MethodResult>() {
         @Override
         public void updateProgress(DataValue progress) {
         }

         @Override
         public void setResult(MethodResult result) {
            results.add(result);
         }

         @Override
         public void setError(RuntimeException error) {
            throw error;
         }
      });
      return results.get(0);
   }

   private VcdeExample() {
   }
}

package com.vmware.vsphere.vcde.example;

import com.vmware.cis.data.provider.ResourceModelProvider;
import com.vmware.cis.data.provider.ResourceModelTypes.Filter;
import com.vmware.cis.data.provider.ResourceModelTypes.PropertyPredicate;
import com.vmware.cis.data.provider.ResourceModelTypes.QuerySpec;
import com.vmware.cis.data.provider.ResourceModelTypes.ResourceItem;
import com.vmware.cis.data.provider.ResourceModelTypes.ResultSet;
import com.vmware.cis.data.provider.ResourceModelTypes.SortCriterion;
import com.vmware.cis.data.provider.metadata.SchemaProvider;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;
import com.vmware.vsphere.common.sessions.impl.InMemorySessionStoreImpl;
import com.vmware.vsphere.common.sessions.impl.Session;
import com.vmware.vsphere.dataprovider.impl.AsyncContextImpl;
import com.vmware.vsphere.dataprovider.impl.DefaultQuerySpecValidatorImpl;
import com.vmware.vsphere.dataprovider.impl.HibernateQueryServiceImpl;
import com.vmware.vsphere.dataprovider.impl.ResourceModelProviderImpl;
import com.vmware.vsphere.dataprovider.impl.SchemaProviderImpl;
import com.vmware.vsphere.dataprovider.impl.ServiceDataProviderImpl;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsValueCollector;
import com.vmware.vsphere.vcde.persist.ConversationFactory;
import com.vmware.vsphere.vcde.scm.ScmCloudConfigurationServiceImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example of the vcde libraries: calls each job once and prints what it sent and what came back.
 * With "--mistake" each job is given a harmless mistake its code checks for.
 * <ul>
 * <li>configuration (file variant): read a value, change it, read it back;</li>
 * <li>data provider: a filtered, sorted and paged query of an in-memory database;</li>
 * <li>session store: create a session of a signed-in user and let it expire;</li>
 * <li>diagnostics: count a sample and dump all diagnostic values as JSON.</li>
 * </ul>
 * Usage: VcdeExample [--mistake] [working copy of the settings, default
 * target/vcde-example.properties]
 */
public class VcdeExample {

   private static final String SETTINGS = "vcde-example.properties";
   private static final String MODEL = "Item";

   public static void main(String[] args) throws Exception {
      List<String> arguments = new ArrayList<String>(Arrays.asList(args));
      boolean mistake = arguments.remove("--mistake");
      File settings = new File(arguments.isEmpty() ? "target/" + SETTINGS : arguments.get(0));

      configuration(settings, mistake);
      query(mistake);
      sessions(mistake);
      diagnostics(mistake);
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

   private VcdeExample() {
   }
}

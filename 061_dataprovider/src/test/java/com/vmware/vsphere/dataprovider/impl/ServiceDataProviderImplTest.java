/*
 * Runs the service data provider end to end against an in-memory H2 database. dataProvider wires a
 * schema provider, a Hibernate query service and a resource model provider around a session
 * factory, and each test sends query specs through query. The first test checks filtering,
 * descending sort, paging and the total count. The second checks that an unknown resource model
 * and a filter value refused by its converter both raise InvalidArgument. Each test builds its own
 * session factory on its own database name and closes it in finally.
 */
package com.vmware.vsphere.dataprovider.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.cis.data.provider.ResourceModelProvider;
import com.vmware.cis.data.provider.ResourceModelTypes.Filter;
import com.vmware.cis.data.provider.ResourceModelTypes.PropertyPredicate;
import com.vmware.cis.data.provider.ResourceModelTypes.QuerySpec;
import com.vmware.cis.data.provider.ResourceModelTypes.ResourceItem;
import com.vmware.cis.data.provider.ResourceModelTypes.ResultSet;
import com.vmware.cis.data.provider.ResourceModelTypes.SortCriterion;
import com.vmware.cis.data.provider.metadata.SchemaProvider;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vsphere.vcde.persist.ConversationFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ServiceDataProviderImplTest {

   /**
    * Mapped entity; Hibernate needs the public no-argument constructor, and the three-argument
    * constructor leaves shared null, so shared serves only as a filter target.
    */
   @Entity
   public static class Disk {
      @Id
      Long id;
      String name;
      Long size;
      Boolean shared;

      public Disk() {
      }

      Disk(long id, String name, long size) {
         this.id = id;
         this.name = name;
         this.size = size;
      }
   }

   @Test
   void aFilteredSortedPageAndTheTotalAreReturned() throws Exception {
      // create-drop builds the Disk table when the factory is built and drops it when the factory
      // is closed, so the finally block also removes the data.
      SessionFactory sessionFactory = new Configuration()
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:dataprovider-test")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop")
            .addAnnotatedClass(Disk.class).buildSessionFactory();
      try (Session session = sessionFactory.openSession()) {
         session.beginTransaction();
         // Ids run 0 to 4 and sizes are id times 10: e=0, a=10, d=20, b=30, c=40. Inserting out of
         // name order makes the sort do real work.
         String[] names = { "e", "a", "d", "b", "c" };
         for (int i = 0; i < names.length; i++) {
            session.save(new Disk(i, names[i], i * 10));
         }
         session.getTransaction().commit();
      }
      try {
         QuerySpec spec = new QuerySpec();
         spec.setResourceModels(Collections.singletonList("Disk"));
         spec.setProperties(Arrays.asList("Disk/name", "Disk/size"));
         PropertyPredicate predicate = new PropertyPredicate();
         predicate.setProperty("Disk/size");
         predicate.setOperator(PropertyPredicate.ComparisonOperator.GREATER_OR_EQUAL);
         // size >= 10 drops e and keeps a, d, b and c, which is the total of 4 checked below.
         predicate.setComparableValue(new IntegerValue(10));
         Filter filter = new Filter();
         filter.setCriteria(Collections.singletonList(predicate));
         spec.setFilter(filter);
         SortCriterion sort = new SortCriterion();
         sort.setProperty("Disk/name");
         // Descending by name the kept rows are d, c, b, a; offset 1 skips d and limit 2 takes c
         // and b, giving [c, 40] and [b, 30].
         sort.setSortDirection(SortCriterion.SortDirection.DESCENDING);
         spec.setSortCriteria(Collections.singletonList(sort));
         spec.setOffset(1L);
         spec.setLimit(2L);
         spec.setReturnTotalCount(true);

         // query delivers its result set into this context, and get reads it back.
         AsyncContextImpl<ResultSet> result = new AsyncContextImpl<ResultSet>();
         dataProvider(sessionFactory).query(spec, result);

         ResultSet resultSet = result.get();
         // The total counts every row that passes the filter, not only the returned page.
         assertEquals(4L, resultSet.getTotalCount());
         List<String> rows = new ArrayList<String>();
         for (ResourceItem item : resultSet.getItems()) {
            rows.add(item.getPropertyValues().toString());
         }
         assertEquals(Arrays.asList("[c, 40]", "[b, 30]"), rows);
      } finally {
         sessionFactory.close();
      }
   }

   @Test
   void mistakesInTheSpecAreRefusedAsInvalidArguments() {
      SessionFactory sessionFactory = new Configuration()
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:dataprovider-mistakes")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop")
            .addAnnotatedClass(Disk.class).buildSessionFactory();
      try {
         ServiceDataProviderImpl dataProvider = dataProvider(sessionFactory);
         // A resource model that no provider declares
         QuerySpec spec = new QuerySpec();
         spec.setResourceModels(Collections.singletonList("Disc"));
         spec.setProperties(Arrays.asList("Disc/name"));
         assertThrows(InvalidArgument.class,
               () -> dataProvider.query(spec, new AsyncContextImpl<ResultSet>()));

         // A filter value that the property's converter refuses (neither Yes nor No)
         spec.setResourceModels(Collections.singletonList("Disk"));
         // The spec is reused with only the model and properties reset, so the filter below is the
         // only remaining mistake.
         spec.setProperties(Arrays.asList("Disk/name"));
         PropertyPredicate predicate = new PropertyPredicate();
         predicate.setProperty("Disk/shared");
         predicate.setOperator(PropertyPredicate.ComparisonOperator.EQUAL);
         predicate.setComparableValue(new StringValue("Maybe"));
         Filter filter = new Filter();
         filter.setCriteria(Collections.singletonList(predicate));
         spec.setFilter(filter);
         assertThrows(InvalidArgument.class,
               () -> dataProvider.query(spec, new AsyncContextImpl<ResultSet>()));
      } finally {
         sessionFactory.close();
      }
   }

   private static ServiceDataProviderImpl dataProvider(SessionFactory sessionFactory) {
      // Keys are the model name and the bare property names; each entry's hibernateName gives the
      // entity class or field it maps to.
      Map<String, Properties> hibernateMap = new HashMap<String, Properties>();
      hibernateMap.put("Disk", hibernateName(Disk.class.getName()));
      hibernateMap.put("name", hibernateName("name"));
      hibernateMap.put("size", hibernateName("size"));
      Properties shared = hibernateName("shared");
      // The client-value converter for shared gets its two accepted words as a comma-separated
      // argument list.
      shared.setProperty("fromClientConverter", "stringToBoolean");
      shared.setProperty("arguments", "Yes,No");
      hibernateMap.put("shared", shared);
      SchemaProviderImpl schemaProvider = new SchemaProviderImpl();
      // Declares the Disk model with an empty map of extra property schema.
      schemaProvider.setSchemaInfo(Collections.singletonMap("Disk",
            Collections.<String, Map<String, String>> emptyMap()));
      HibernateQueryServiceImpl queryService = new HibernateQueryServiceImpl();
      queryService.setConversationFactory(new ConversationFactory(sessionFactory));
      ResourceModelProviderImpl modelProvider = new ResourceModelProviderImpl();
      modelProvider.setHibernateMap(hibernateMap);
      // The two already-built objects are registered and the context refreshed so Spring applies
      // its bean initialization to them; the context closes right after.
      try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
         context.registerBean("queryService", HibernateQueryServiceImpl.class, () -> queryService);
         context.registerBean("modelProvider", ResourceModelProviderImpl.class, () -> modelProvider);
         context.refresh();
      }
      ServiceDataProviderImpl dataProvider = new ServiceDataProviderImpl();
      dataProvider.setQuerySpecValidator(new DefaultQuerySpecValidatorImpl());
      // A single schema provider is paired with the model provider that answers for its models.
      dataProvider.setDataProviders(
            Collections.<SchemaProvider, ResourceModelProvider> singletonMap(schemaProvider, modelProvider));
      return dataProvider;
   }

   private static Properties hibernateName(String name) {
      Properties details = new Properties();
      details.setProperty("hibernateName", name);
      return details;
   }
}

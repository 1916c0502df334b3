/*
 * Builds a DataServiceImpl from new registries before each test and serves TestVm properties
 * through one property provider bean published in an in-memory service registry. The tests read
 * those properties with QueryExecutor. They cover a plain getter, a property path with a path
 * parameter, ordering and paging over objects only the bean knows, and the way a throwing getter
 * is reported.
 */
package com.vmware.vise.data.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.common.PathParam;
import com.vmware.vise.data.query.impl.DataServiceAdapterRegistrar;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryImpl;
import com.vmware.vise.data.query.impl.DataServiceImpl;
import com.vmware.vise.data.query.impl.ObjectReferenceServiceImpl;
import com.vmware.vise.data.query.impl.SubTypeResolver;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.impl.QueryHelperServiceImpl;
import com.vmware.vise.data.query.util.impl.QuerySpecBuilderImpl;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.data.uri.impl.ResourceTypeResolverRegistryImpl;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;
import com.vmware.vise.metadata.impl.ObjectModelProviderRegistryImpl;
import com.vmware.vise.util.service.impl.InMemoryServiceRegistry;

import java.net.URI;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The data service wired as the server start wires it, reading properties that a property
 * provider bean published in the service registry serves.
 */
class DataServiceTest {
   private static final String VM_TYPE = "TestVm";

   private QueryExecutor _queryExecutor;

   @BeforeEach
   void wireDataService() {
      MetadataServiceRegistryImpl metadataRegistry = new MetadataServiceRegistryImpl();
      metadataRegistry.init();
      ObjectModelProviderRegistryImpl objectModels = new ObjectModelProviderRegistryImpl();
      SubTypeResolver subTypeResolver = new SubTypeResolver(objectModels);
      DataServiceExtensionRegistryImpl registry =
            new DataServiceExtensionRegistryImpl(metadataRegistry, subTypeResolver);
      registry.registerObjectReferenceAdapter(URI.class, new ResourceTypeResolverRegistryImpl());
      ObjectReferenceService referenceService = new ObjectReferenceServiceImpl(registry);
      DataService dataService = new DataServiceImpl(registry, metadataRegistry, objectModels,
            referenceService, new QuerySpecBuilderImpl(referenceService), subTypeResolver);
      _queryExecutor =
            new QueryExecutor(dataService, new QueryHelperServiceImpl(referenceService));

      InMemoryServiceRegistry services = new InMemoryServiceRegistry();
      // Created before the bean is published and not kept. Only its effect on the two registries
      // is used.
      new DataServiceAdapterRegistrar(registry, services);
      services.registerService(PropertyProviderBean.class.getName(), new VmProperties());
   }

   @Test
   void readsPropertiesServedByPropertyProviderBean() throws Exception {
      URI vm = vm("vm-1");
      assertEquals("vm-1-name", _queryExecutor.getProperty(vm, "name"));
      assertEquals("vm-1/disk2", _queryExecutor.getProperty(vm, "disk2.label"));
   }

   @Test
   void ordersAndPagesObjectsOnlyProvidersKnow() throws Exception {
      // Three objects, given in the order b, c, a, each with name requested.
      QuerySpec query = QueryUtil.buildQuerySpec(new Object[] { vm("b"), vm("c"), vm("a") },
            new String[] { "name" });
      OrderingPropertySpec byName = new OrderingPropertySpec();
      byName.propertyNames = new String[] { "name" };
      // Descending by name with at most 2 results: c-name, b-name, a-name, so a is cut and c comes
      // first.
      byName.orderingType = SortType.DESCENDING;
      query.resultSpec = new ResultSpec();
      query.resultSpec.maxResultCount = 2;
      query.resultSpec.order = new OrderingCriteria();
      query.resultSpec.order.orderingProperties = new OrderingPropertySpec[] { byName };

      ResultSet result = _queryExecutor.getData(query);

      assertEquals(2, result.items.length);
      assertEquals(vm("c"), result.items[0].resourceObject);
      assertEquals(vm("b"), result.items[1].resourceObject);
   }

   @Test
   void reportsFailingGetterAsDataException() {
      DataException error = assertThrows(DataException.class,
            () -> _queryExecutor.getProperty(vm("vm-1"), "broken"));
      // The exception lists the property whose getter failed, here broken from getBroken.
      assertArrayEquals(new String[] { "broken" }, error.properties);
   }

   private static URI vm(String id) {
      return DefaultUriSchemeUtil.createUri(VM_TYPE, id);
   }

   /** A bean of the newer generation, mapped both by @type and by the newer ModelMetadata. */
   public static class VmProperties
         implements com.vmware.vise.data.query.internal.PropertyProviderBean {

      /**
       * Serves name: the getter name without get, with a lower-case first letter. vm-1 gives
       * vm-1-name.
       */
      @type(VM_TYPE)
      public String getName(URI vm) {
         return DefaultUriSchemeUtil.getId(vm) + "-name";
      }

      /**
       * For disk2.label the {disk} segment binds to disk2, giving vm-1/disk2.
       */
      @ModelMetadata(type = VM_TYPE, property = "{disk}.label")
      public String getDiskLabel(URI vm, @PathParam("disk") String disk) {
         return DefaultUriSchemeUtil.getId(vm) + "/" + disk;
      }

      /**
       * Always throws, so every read of broken fails, and the data service turns that failure into
       * a DataException.
       */
      @type(VM_TYPE)
      public String getBroken(URI vm) {
         throw new IllegalStateException("no value");
      }
   }
}

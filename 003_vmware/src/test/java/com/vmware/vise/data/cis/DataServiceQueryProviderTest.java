/*
 * Builds the platform's data service by hand and publishes two property provider beans through an
 * in-memory service registry. It then puts the query library on top through
 * DataServiceQueryProvider. A batch property provider and a derived-property model are registered
 * with the query service factory, and the binding service factory is built from that same factory,
 * so bindings see both. The single test runs one filtered, counted query, then fills a binding
 * that follows a relationship from a machine to its host.
 */
package com.vmware.vise.data.cis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.impl.DataServiceAdapterRegistrar;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryImpl;
import com.vmware.vise.data.query.impl.DataServiceImpl;
import com.vmware.vise.data.query.impl.ObjectReferenceServiceImpl;
import com.vmware.vise.data.query.impl.SubTypeResolver;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.impl.QuerySpecBuilderImpl;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.data.uri.impl.ResourceTypeResolverRegistryImpl;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;
import com.vmware.vise.metadata.impl.ObjectModelProviderRegistryImpl;
import com.vmware.vise.util.service.impl.InMemoryServiceRegistry;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The query service and query binding service of the query library, over the platform's data
 * service wired as the server start wires it, with a property provider bean and a derived property
 * model registered as the start registers the parts' ones.
 */
class DataServiceQueryProviderTest {

   @Test
   void filtersOnDerivedPropertyAndFillsBindingThroughRelationship() {
      // The metadata registry and the sub-type resolver are each shared by the extension registry
      // and the data service.
      MetadataServiceRegistryImpl metadataRegistry = new MetadataServiceRegistryImpl();
      metadataRegistry.init();
      ObjectModelProviderRegistryImpl objectModels = new ObjectModelProviderRegistryImpl();
      SubTypeResolver subTypeResolver = new SubTypeResolver(objectModels);
      DataServiceExtensionRegistryImpl registry =
            new DataServiceExtensionRegistryImpl(metadataRegistry, subTypeResolver);
      // Registered for URI, so the TestVm and TestHost URIs made by DefaultUriSchemeUtil are taken
      // as object references.
      registry.registerObjectReferenceAdapter(URI.class, new ResourceTypeResolverRegistryImpl());
      ObjectReferenceService referenceService = new ObjectReferenceServiceImpl(registry);
      DataService dataService = new DataServiceImpl(registry, metadataRegistry, objectModels,
            referenceService, new QuerySpecBuilderImpl(referenceService), subTypeResolver);
      InMemoryServiceRegistry services = new InMemoryServiceRegistry();
      // Created before the beans are published and not kept in any variable. As in
      // DataServiceTest, only its effect on the two registries is used.
      new DataServiceAdapterRegistrar(registry, services);
      services.registerService(PropertyProviderBean.class.getName(), new VmProperties());
      services.registerService(PropertyProviderBean.class.getName(), new HostProperties());

      // The query library reaches the data service's objects and properties only through this
      // provider.
      QueryServiceFactory queryServiceFactory =
            new QueryServiceFactory(new DataServiceQueryProvider(dataService, referenceService));
      // VmLabels is registered as an instance. VmModel is registered as a class, since its
      // derived-property method is static.
      queryServiceFactory.register(new VmLabels());
      queryServiceFactory.register(VmModel.class);
      QueryBindingServiceFactory bindingServiceFactory =
            new QueryBindingServiceFactory(queryServiceFactory);

      // name comes from VmProperties, label from VmLabels, and isOn from VmModel. The total count
      // is asked for as well.
      ResultSet result = queryServiceFactory.getQueryService()
            .select("name", "label")
            .from("TestVm")
            .where(LogicalOperator.AND,
                  new PropertyPredicate("@modelKey", ComparisonOperator.IN,
                        Arrays.asList(vm("a"), vm("b"), vm("c"))),
                  new PropertyPredicate("isOn", ComparisonOperator.EQUAL, true))
            .withTotalCount()
            .fetch();

      List<Object> keys = new ArrayList<Object>();
      for (ResourceItem item : result.getItems()) {
         keys.add(item.getKey());
      }
      // Comparing lists also checks the order: a, then c.
      assertEquals(Arrays.asList(vm("a"), vm("c")), keys);
      assertEquals("c-name", result.getItems().get(1).get("name"));
      assertEquals("label of c", result.getItems().get(1).get("label"));
      // The count is 2, the items left after filtering, not the 3 keys named in the IN list.
      assertEquals(Integer.valueOf(2), result.getTotalCount());

      // prepare reads VmData's annotations. fetch with the key of c returns one filled VmData.
      VmData vm = bindingServiceFactory.getQueryBindingService().prepare(VmData.class).fetch(vm("c"));
      assertEquals("c-name", vm.name);
      assertTrue(vm.isOn);
      // host follows TestVm/host to the URI that getHost returns, h2 for c, and HostData's name
      // then comes from HostProperties as h2-name.
      assertEquals("h2-name", vm.host.name);
   }

   private static URI vm(String id) {
      return DefaultUriSchemeUtil.createUri("TestVm", id);
   }

   /** The data service's own properties of the virtual machines: "b" is off, "c" on host "h2". */
   public static class VmProperties
         implements com.vmware.vise.data.query.internal.PropertyProviderBean {
      /**
       * Each getter answers for one URI. The property is the getter name without get and with a
       * lower-case first letter, as TestVm/powerState and TestVm/host below show.
       */
      @type("TestVm")
      public String getName(URI vm) {
         return DefaultUriSchemeUtil.getId(vm) + "-name";
      }

      @type("TestVm")
      public String getPowerState(URI vm) {
         return "b".equals(DefaultUriSchemeUtil.getId(vm)) ? "poweredOff" : "poweredOn";
      }

      @type("TestVm")
      public URI getHost(URI vm) {
         return DefaultUriSchemeUtil.createUri("TestHost",
               "c".equals(DefaultUriSchemeUtil.getId(vm)) ? "h2" : "h1");
      }
   }

   public static class HostProperties
         implements com.vmware.vise.data.query.internal.PropertyProviderBean {
      @type("TestHost")
      public String getName(URI host) {
         return DefaultUriSchemeUtil.getId(host) + "-name";
      }
   }

   /** A part's property provider bean, answering for all objects at once. */
   public static class VmLabels {
      /**
       * Answers all requested machines in one call with one label per URI, in the same order as
       * the collection.
       */
      @PropertyProvider("TestVm/label")
      public List<String> getLabels(Collection<URI> vms) {
         List<String> labels = new ArrayList<String>();
         for (URI vm : vms) {
            labels.add("label of " + DefaultUriSchemeUtil.getId(vm));
         }
         return labels;
      }
   }

   /** A part's model of derived properties. */
   public static class VmModel {
      @DerivedProperty("TestVm/isOn")
      public static boolean isOn(@SourceProperty("TestVm/powerState") String powerState) {
         return "poweredOn".equals(powerState);
      }
   }

   /**
    * Binds to TestVm objects. Each field's annotation names the property that fills it.
    */
   @QueryBinding("TestVm")
   public static class VmData {
      @Property("TestVm/name")
      public String name;

      @Property("TestVm/isOn")
      public boolean isOn;

      /**
       * The relationship's value, a TestHost URI, becomes the key of the nested HostData, which is
       * filled from TestHost properties.
       */
      @NestedQueryBinding
      @Relationship("TestVm/host")
      public HostData host;
   }

   @QueryBinding("TestHost")
   public static class HostData {
      @Property("TestHost/name")
      public String name;
   }
}

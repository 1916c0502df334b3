/*
 * Builds one data service for the whole class in @BeforeAll, inside an HttpSession made from a
 * dynamic proxy and connected to a linked server group. The setup adds reference adapters for
 * ManagedObjectReference and URI, the server data adapter, a property provider, an expression
 * provider, a query-library model exposed back to the data service, and a named query filter. The
 * tests read properties and related objects through QueryUtil and list the objects a constraint
 * selects. The static fields are shared by all tests and by the nested providers, which call back
 * into the data service, so setup must finish before any query runs. @AfterAll clears the session.
 */
package com.vmware.vise.data.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.model.PredicateProperty;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.QueryFilterRegistry;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.cis.DataServiceQueryProvider;
import com.vmware.vise.data.cis.QueryServicePropertyProvider;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryImpl;
import com.vmware.vise.data.query.impl.DataServiceImpl;
import com.vmware.vise.data.query.impl.ExpressionProviderAdapter;
import com.vmware.vise.data.query.impl.ObjectReferenceServiceImpl;
import com.vmware.vise.data.query.impl.ServicePropertyProviderAdapter;
import com.vmware.vise.data.query.impl.SubTypeResolver;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;
import com.vmware.vise.data.query.provider.annotation.TypeExpression;
import com.vmware.vise.data.query.util.impl.QuerySpecBuilderImpl;
import com.vmware.vise.data.uri.impl.ResourceTypeResolverRegistryImpl;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;
import com.vmware.vise.metadata.impl.ObjectModelProviderRegistryImpl;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;
import com.vmware.vise.vim.data.adapter.ManagedObjectReferenceAdapter;
import com.vmware.vise.vim.data.adapter.VimDataAdapter;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queries of managed objects (the manager-server stand-in answering from stubs/inventory, the
 * platform's objects in core.json and 003_vmware.json) through the data service wired as the
 * server start wires it, with an expression provider, a query-library model and a query filter
 * builder registered as the start registers the parts' ones, in a session connected to the
 * server.
 */
class ManagedObjectQueryTest {
   /**
    * The third part of every reference that ref builds, so references made here can equal the ones
    * the queries return.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   /**
    * Fixtures shared by the tests: HOST_12 is standalone and runs VM_21, HOST_3 is clustered with
    * no powered-on machine, and VM_33 is powered off.
    */
   private static final ManagedObjectReference HOST_12 = ref("HostSystem", "host-12");
   private static final ManagedObjectReference VM_21 = ref("VirtualMachine", "vm-21");
   private static final ManagedObjectReference HOST_3 = ref("HostSystem", "host-3");
   private static final ManagedObjectReference VM_33 = ref("VirtualMachine", "vm-33");

   private static DataService _dataService;
   private static ObjectReferenceService _referenceService;
   private static QueryFilterRegistry _filters;

   @BeforeAll
   static void wireTheDataServiceInAConnectedSession() {
      // The session is set first, before the linked group is added and before any query runs in
      // it.
      SessionUtil.setHttpSession(session());
      LoginSpec spec = new LoginSpec();
      spec.serviceUrl = "https://localhost/sdk";
      VimSessionUtil.getLinkedVcGroupRegistry().getUtils()
            .addStartupLinkedVcGroup(new LinkedVcGroupImpl(spec));

      MetadataServiceRegistryImpl metadataRegistry = new MetadataServiceRegistryImpl();
      metadataRegistry.init();
      ObjectModelProviderRegistryImpl objectModels = new ObjectModelProviderRegistryImpl();
      SubTypeResolver subTypeResolver = new SubTypeResolver(objectModels);
      DataServiceExtensionRegistryImpl registry =
            new DataServiceExtensionRegistryImpl(metadataRegistry, subTypeResolver);
      // ManagedObjectReference keys are resolved for the server's objects and URI keys for the
      // others, so both kinds of key can be queried.
      registry.registerObjectReferenceAdapter(ManagedObjectReference.class,
            new ManagedObjectReferenceAdapter());
      registry.registerObjectReferenceAdapter(URI.class, new ResourceTypeResolverRegistryImpl());
      _referenceService = new ObjectReferenceServiceImpl(registry);
      _dataService = new DataServiceImpl(registry, metadataRegistry, objectModels,
            _referenceService, new QuerySpecBuilderImpl(_referenceService), subTypeResolver);
      // Constructed only for its effect on the registry and not kept.
      new VimDataAdapter(registry);
      // HostVms is wrapped and registered directly with its provided types, not published through
      // a service registry as in the other tests.
      ServicePropertyProviderAdapter hostVms = new ServicePropertyProviderAdapter(new HostVms());
      registry.registerDataAdapter(hostVms, hostVms.getProvidedTypeInfos());

      // The adapter is given the data service so that it can run the constraints the expressions
      // return.
      new ExpressionProviderAdapter(registry, _dataService).register(new Expressions());
      QueryServiceFactory queryServiceFactory = new QueryServiceFactory(
            new DataServiceQueryProvider(_dataService, _referenceService));
      queryServiceFactory.register(HostModel.class);
      // Exposes query-service properties such as HostSystem/isConnected back to the data service.
      // HostModel is registered before this line.
      new QueryServicePropertyProvider(registry, queryServiceFactory.getQueryService());
      // Filters run on the same query service, so they can use any property it knows.
      _filters = new QueryFilterRegistry(queryServiceFactory.getQueryService());
      _filters.register(new HostFilters());
   }

   @AfterAll
   static void leaveTheSession() {
      SessionUtil.setHttpSession(null);
   }

   @Test
   void typeExpressionAnswersTheObjectsOfEachOfItsTypes() throws Exception {
      PropertyValue[] names = QueryUtil.getPropertyForRelatedObjects(_dataService, HOST_3,
            "network", "AnyNetwork", "name");

      // AnyNetwork matches Network, OpaqueNetwork and DistributedVirtualPortgroup, so both a
      // standard network and a port group come back.
      assertEquals(set("VM Network 31", "DPortGroup 32"), values(names));
   }

   @Test
   void relationExpressionLeadsToTheObjectsItsConstraintSelects() throws Exception {
      // host of a VirtualMachine is answered by getVmHost, through runtime.host.
      PropertyValue[] names = QueryUtil.getPropertyForRelatedObjects(_dataService, VM_33,
            "host", "HostSystem", "name");

      assertEquals(set("esx-03.example.test"), values(names));
   }

   @Test
   void propertyOfTheObjectItselfIsReadAndConstrainedThroughItsTargetProperty() throws Exception {
      // powerState reads runtime.powerState through getVmPowerState's targetProperty, and the
      // constraints below compare on it the same way.
      Object powerState = QueryUtil.getProperty(_dataService, VM_33, "powerState");

      assertEquals("poweredOff", String.valueOf(powerState));
      assertTrue(objects(QueryUtil.createPropertyConstraint("VirtualMachine", "powerState",
            Comparator.EQUALS, "poweredOn")).contains(VM_21));
      assertFalse(objects(QueryUtil.createPropertyConstraint("VirtualMachine", "powerState",
            Comparator.EQUALS, "poweredOff")).contains(VM_21));
   }

   @Test
   void notEqualToAValueThatStandsForSeveralLeavesOutEachOfThem() throws Exception {
      // "guestToolsCurrent" stands for itself and "guestToolsSupportedNew"
      List<Object> notCurrent = objects(QueryUtil.createPropertyConstraint("VirtualMachine",
            "guest.toolsVersionStatus2", Comparator.NOT_EQUALS, "guestToolsCurrent"));

      assertTrue(notCurrent.contains(ref("VirtualMachine", "vm-103")), notCurrent.toString());
      assertFalse(notCurrent.contains(ref("VirtualMachine", "vm-101")), notCurrent.toString());
   }

   @Test
   void booleanPropertyExpressionHoldsForTheObjectsItsConstraintSelects() throws Exception {
      // With no targetProperty, inComputeResource is true for the hosts that isInComputeResource's
      // constraint selects. The EQUALS false check confirms HOST_12 is not among the hosts where
      // it is false.
      assertEquals(Boolean.TRUE, QueryUtil.getProperty(_dataService, HOST_12, "inComputeResource"));
      assertTrue(objects(QueryUtil.createPropertyConstraint("HostSystem", "inComputeResource",
            Comparator.EQUALS, true)).contains(HOST_12));
      assertFalse(objects(QueryUtil.createPropertyConstraint("HostSystem", "inComputeResource",
            Comparator.EQUALS, false)).contains(HOST_12));
   }

   @Test
   void typeBesideARelationSelectsThatTypeAloneAndSelectedObjectsAreAnArray() throws Exception {
      // "only objects of type Network remain": not the host's port group, a sub-type
      assertEquals(set("VM Network 31"), values(QueryUtil.getPropertyForRelatedObjects(_dataService,
            HOST_3, "standardnetwork", "Network", "name")));
      // the one network a machine is on, as the objects the expression selects
      assertArrayEquals(new Object[] { ref("Network", "network-31") },
            (Object[]) QueryUtil.getProperty(_dataService, VM_33, "standardNetworks"));
      // The relation names ComputeResource as its type, and a ClusterComputeResource parent still
      // matches it.
      assertEquals(ref("ClusterComputeResource", "domain-c30"),
            QueryUtil.getProperty(_dataService, HOST_3, "computeResource"));
   }

   @Test
   void relationThatNamesNoTargetTypeIsAnsweredByTheAdapterOfItsStart() throws Exception {
      // The target type is null, so the adapter for HOST_12's own type answers. Its parent is
      // named esx-01.example.test.
      PropertyValue[] names = QueryUtil.getPropertiesForRelatedObjects(_dataService, HOST_12,
            "parent", null, new String[] { "name" });

      assertEquals(set("esx-01.example.test"), values(names));
   }

   @Test
   void hostTellsWhetherItIsStandaloneAndItsPoweredOnVirtualMachines() throws Exception {
      // Two properties in one call. value picks each by name from the returned array.
      PropertyValue[] standalone = QueryUtil.getProperties(_dataService, HOST_12, "isStandalone",
            "poweredOnVMs");
      PropertyValue[] clustered = QueryUtil.getProperties(_dataService, HOST_3, "isStandalone",
            "poweredOnVMs");

      assertEquals(Boolean.TRUE, value(standalone, "isStandalone"));
      assertTrue(Arrays.asList((Object[]) value(standalone, "poweredOnVMs")).contains(VM_21));
      assertEquals(Boolean.FALSE, value(clustered, "isStandalone"));
      // A host with no powered-on machine gives an empty array, not null.
      assertArrayEquals(new Object[0], (Object[]) value(clustered, "poweredOnVMs"));
   }

   @Test
   void relationTheObjectsDoNotHoldIsDerivedFromTheirRawProperties() throws Exception {
      ManagedObjectReference cluster = ref("ClusterComputeResource", "domain-c26");

      // read: the cluster of a machine is its host's parent
      assertEquals(cluster,
            QueryUtil.getProperty(_dataService, ref("VirtualMachine", "vm-263"), "cluster"));
      // followed: the datacenters below the root folder, through the folders between
      assertTrue(values(QueryUtil.getPropertyForRelatedObjects(_dataService, ref("Folder", "group-d1"),
            "childrenDCs", "Datacenter", "name")).containsAll(set("DC-01", "DC-NET")));
      // compared: the machines whose cluster it is
      assertEquals(set(ref("VirtualMachine", "vm-263"), ref("VirtualMachine", "vm-264")),
            new HashSet<Object>(objects(QueryUtil.createPropertyConstraint("VirtualMachine",
                  "cluster", Comparator.EQUALS, cluster))));
      // a property expression whose value is objects, followed as their relation
      assertEquals(set("Cluster 30"), values(QueryUtil.getPropertyForRelatedObjects(_dataService,
            HOST_3, "computeResource", "ClusterComputeResource", "name")));

      // values: a machine's host name and fault-tolerance role, a switch's free uplinks (32 less
      // its two uplink names), a port group's switch uuid, a feature of the server's version
      PropertyValue[] vm = QueryUtil.getProperties(_dataService, ref("VirtualMachine", "vm-226"),
            "hostName", "ftRole");
      // vm-226 has no fault-tolerance role and reads as null, while vm-264 reads as 1.
      assertEquals("esx-net.example.test", value(vm, "hostName"));
      assertEquals(null, value(vm, "ftRole"));
      assertEquals(Integer.valueOf(1),
            QueryUtil.getProperty(_dataService, ref("VirtualMachine", "vm-264"), "ftRole"));
      assertEquals(Integer.valueOf(30), QueryUtil.getProperty(_dataService,
            ref("VmwareDistributedVirtualSwitch", "dvs-227"), "availableUplinkCount"));
      assertEquals("50 22 7a 2c 00 00 00 00-00 00 00 00 00 00 02 27", QueryUtil.getProperty(
            _dataService, ref("DistributedVirtualPortgroup", "dvportgroup-228"), "dvsUuid"));
      assertEquals(Boolean.TRUE, QueryUtil.getProperty(_dataService,
            ref("HostProfile", "hostprofile-49"), "isParallelOperationsEnabled"));
      // compared: the port groups that are not uplink port groups
      List<Object> portgroups = objects(QueryUtil.createPropertyConstraint(
            "DistributedVirtualPortgroup", "isUplinkPortgroup", Comparator.EQUALS, false));
      assertTrue(portgroups.contains(ref("DistributedVirtualPortgroup", "dvportgroup-229"))
            && !portgroups.contains(ref("DistributedVirtualPortgroup", "dvportgroup-228")), portgroups.toString());
   }

   @Test
   void parameterGivenAsPlainValuesReachesTheProviderAsItsParameterType() throws Exception {
      // The parameter holds VM_21 in a plain Object[], while getRunsAll declares a List<Object>,
      // so the value has to be converted on the way.
      QuerySpec query = QueryUtil.buildQuerySpec(HOST_12, new String[] { "runsAll" });
      ParameterSpec parameter = new ParameterSpec();
      parameter.propertyName = "runsAll";
      parameter.parameter = new Object[] { VM_21 };
      query.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] { parameter };

      ResultSet result = QueryUtil.getData(_dataService, query);

      // result.error is the failure message, so a provider error shows when the assertion fails.
      assertEquals(Boolean.TRUE, value(result.items[0].properties, "runsAll"),
            String.valueOf(result.error));
   }

   @Test
   void countsTheElementsOfAnArray() throws Exception {
      // Both ._length and .length count an array property's elements: HOST_3 has 2 virtual NICs
      // and 1 machine.
      PropertyValue[] counts = QueryUtil.getProperties(_dataService, HOST_3,
            "config.network.vnic._length", "vm.length");
      // the length of a property the adapter derives, counted from the property as it is served
      PropertyValue[] poweredOn = QueryUtil.getProperties(_dataService, HOST_12, "poweredOnVMs",
            "poweredOnVMs._length");

      assertEquals(2, value(counts, "config.network.vnic._length"));
      assertEquals(1, value(counts, "vm.length"));
      assertTrue(((Object[]) value(poweredOn, "poweredOnVMs")).length > 0);
      assertEquals(((Object[]) value(poweredOn, "poweredOnVMs")).length, value(poweredOn, "poweredOnVMs._length"));
   }

   @Test
   void countsTheLengthOnlyForTheTypeThatAsksForIt() throws Exception {
      // The empty property list is replaced by one spec per type, so each object gets only its own
      // type's properties.
      QuerySpec query = QueryUtil.buildQuerySpec(new Object[] { HOST_3, VM_33 }, new String[0]);
      query.resourceSpec.propertySpecs = new PropertySpec[] { spec("HostSystem", "network._length"),
            spec("VirtualMachine", "network") };

      ResultSet result = QueryUtil.getData(_dataService, query);

      for (ResultItem item : result.items) {
         if (VM_33.equals(item.resourceObject)) {
            assertArrayEquals(new Object[] { ref("Network", "network-31") },
                  (Object[]) value(item.properties, "network"));
            // Only HostSystem asked for network._length, so the machine gets no such value, even
            // though it has a network.
            assertEquals(null, value(item.properties, "network._length"));
         } else {
            assertEquals(2, value(item.properties, "network._length"));
         }
      }
      assertEquals(2, result.items.length);
   }

   @Test
   void arrayOfReferencesEqualsEachReferenceItHolds() throws Exception {
      // EQUALS against the host's vm array matches when any element equals VM_21, and only HOST_12
      // runs it.
      PropertyConstraint runsVm21 =
            QueryUtil.createPropertyConstraint("HostSystem", "vm", Comparator.EQUALS, VM_21);
      Constraint hosts = new Constraint();
      hosts.targetType = "HostSystem";

      assertEquals(Collections.singletonList(HOST_12), objects(runsVm21));
      assertTrue(objects(hosts).contains(HOST_12));
      // EXCEPT keeps every host except those running VM_21, so HOST_12 drops out.
      assertFalse(objects(QueryUtil.createCompositeConstraint(new Constraint[] { hosts, runsVm21 },
            Conjoiner.EXCEPT)).contains(HOST_12));
   }

   @Test
   void propertyTheQueryServiceAddsIsReadAndConstrainedThroughIt() throws Exception {
      // The name carries the query library's type prefix, HostSystem/isConnected, and is read
      // through QueryServicePropertyProvider.
      assertEquals(Boolean.TRUE,
            QueryUtil.getProperty(_dataService, HOST_12, "HostSystem/isConnected"));
      assertTrue(objects(QueryUtil.createPropertyConstraint("HostSystem", "HostSystem/isConnected",
            Comparator.EQUALS, true)).contains(HOST_12));
   }

   @Test
   void listsTheObjectsOfAModelThatANamedFilterKeeps() {
      List<Object> hosts = new ArrayList<Object>();
      // getUid turns VM_21 into the string that hostsOfVm receives, and the filter turns it back
      // into a reference with getReference.
      for (ResourceItem item : _filters.query("HostSystem", Arrays.asList("name"), "hostsOfVm",
            _referenceService.getUid(VM_21), null).getItems()) {
         hosts.add(item.getKey());
      }

      assertEquals(Collections.singletonList(HOST_12), hosts);
   }

   /**
    * Runs the constraint without asking for any property and returns only the objects' references,
    * in result order.
    */
   private static List<Object> objects(Constraint constraint) throws Exception {
      ResultSet result = QueryUtil.getData(_dataService,
            QueryUtil.buildQuerySpec(constraint, new String[0]));
      List<Object> objects = new ArrayList<Object>();
      for (ResultItem item : result.items) {
         objects.add(item.resourceObject);
      }
      return objects;
   }

   /**
    * A PropertySpec limited to one type, for queries over objects of several types.
    */
   private static PropertySpec spec(String type, String... names) {
      PropertySpec spec = new PropertySpec();
      spec.type = type;
      spec.propertyNames = names;
      return spec;
   }

   /**
    * Returns the first value with that name, or null if there is none, so a missing property and a
    * null value look the same.
    */
   private static Object value(PropertyValue[] values, String name) {
      for (PropertyValue value : values) {
         if (name.equals(value.propertyName)) {
            return value.value;
         }
      }
      return null;
   }

   /**
    * Collects values into a set so the tests can compare without regard to order or duplicates.
    */
   private static Set<Object> values(PropertyValue[] values) {
      Set<Object> set = new HashSet<Object>();
      for (PropertyValue value : values) {
         set.add(value.value);
      }
      return set;
   }

   private static Set<Object> set(Object... values) {
      return new HashSet<Object>(Arrays.asList(values));
   }

   private static ManagedObjectReference ref(String type, String value) {
      return new ManagedObjectReference(type, value, GUID);
   }

   /**
    * The proxy keeps attributes in a map. getId and getCreationTime give fixed values, and every
    * other method returns null.
    */
   private static HttpSession session() {
      Map<String, Object> attributes = new HashMap<>();
      return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
               switch (method.getName()) {
                  case "getAttribute":
                     return attributes.get(args[0]);
                  case "setAttribute":
                     attributes.put((String) args[0], args[1]);
                     return null;
                  case "removeAttribute":
                     return attributes.remove(args[0]);
                  case "getId":
                     return "session-1";
                  case "getCreationTime":
                     // Returned as a long to match getCreationTime's primitive return type, which
                     // cannot take null.
                     return 0L;
                  default:
                     return null;
               }
            });
   }

   /** Expressions of the shapes the parts' providers give. */
   public static class Expressions implements ExpressionProvider {
      /**
       * AnyNetwork exists only as this expression: an OR of three concrete types.
       */
      @TypeExpression(type = "AnyNetwork")
      public Constraint getAnyNetworkType() {
         return QueryUtil.combineIntoSingleConstraint(new Constraint[] { type("Network"),
               type("OpaqueNetwork"), type("DistributedVirtualPortgroup") }, Conjoiner.OR);
      }

      @SourceRelationshipExpression(sourceType = "VirtualMachine", property = "host")
      public Constraint getVmHost() {
         return QueryUtil.createRelationalConstraint("runtime.host",
               ContextConstraint.getInstance(), true, "HostSystem");
      }

      @PropertyExpression(type = "VirtualMachine", property = "powerState",
            targetProperty = "runtime.powerState")
      public Constraint getVmPowerState() {
         return ContextConstraint.getInstance();
      }

      @PropertyExpression(type = "HostSystem", property = "computeResource",
            targetProperty = "@resourceId")
      public Constraint getHostComputeResource() {
         return QueryUtil.createRelationalConstraint("parent", ContextConstraint.getInstance(),
               true, "ComputeResource");
      }

      @SourceRelationshipExpression(sourceType = "HostSystem", property = "standardnetwork")
      public Constraint getHostStandardNetworks() {
         return QueryUtil.combineIntoSingleConstraint(new Constraint[] {
               QueryUtil.createRelationalConstraint("network", ContextConstraint.getInstance(),
                     true, "Network"), type("Network") }, Conjoiner.AND);
      }

      @PropertyExpression(type = "VirtualMachine", property = "standardNetworks",
            targetProperty = "@resourceId")
      public Constraint getVmStandardNetworks() {
         return QueryUtil.combineIntoSingleConstraint(new Constraint[] {
               QueryUtil.createRelationalConstraint("network", ContextConstraint.getInstance(),
                     true, null), type("Network") }, Conjoiner.AND);
      }

      @PropertyExpression(type = "HostSystem", property = "inComputeResource")
      public Constraint isInComputeResource() {
         return QueryUtil.combineIntoSingleConstraint(new Constraint[] {
               QueryUtil.createRelationalConstraint("parent", ContextConstraint.getInstance(),
                     true, null), type("ComputeResource") }, Conjoiner.AND);
      }

      /**
       * A constraint that only names a target type, selecting every object of that type.
       */
      private static Constraint type(String type) {
         Constraint constraint = new Constraint();
         constraint.targetType = type;
         return constraint;
      }
   }

   /** A property provider whose property takes a list. */
   public static class HostVms implements PropertyProviderBean {
      @type("HostSystem")
      public boolean getRunsAll(ManagedObjectReference host, List<Object> vms) throws Exception {
         return Arrays.asList((Object[]) QueryUtil.getProperty(_dataService, host, "vm"))
               .containsAll(vms);
      }
   }

   /** A query-library model that adds a predicate property. */
   public static class HostModel {
      @PredicateProperty("HostSystem/isConnected")
      public static PropertyPredicate isConnected() {
         // Uses the query library's slash path to the connection state, so only connected hosts
         // satisfy it.
         return new PropertyPredicate("HostSystem/runtime/connectionState",
               ComparisonOperator.EQUAL, "connected");
      }
   }

   /** A query filter builder: the hosts of a virtual machine. */
   public static class HostFilters implements QueryFilterBuilder {
      @QueryFilter("hostsOfVm")
      public Filter hostsOfVm(String vmId) {
         return new Filter(Collections.singletonList(new PropertyPredicate("vm",
               ComparisonOperator.EQUAL, _referenceService.getReference(vmId))));
      }
   }
}

/*
 * Translates each query-library query into one data service request and back. executeQuery checks
 * that there is a single model and sorts the requested properties between the data service and the
 * providers of the session's manager servers. It turns the filter into a constraint tree, runs the
 * request, then asks those providers for their properties on the returned objects. Both sources
 * are merged into one row per object, in the query's property order. The provider map is rebuilt
 * from the registered factories on each query and passed to every later step, so all steps of one
 * query see the same providers.
 */
package com.vmware.vise.data.cis;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.provider.DataProvider;
import com.vmware.cis.data.provider.vcenter.VcenterDataProviderFactory;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryOption;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers the queries of the query service (com.vmware.cis.data) from the platform's
 * {@link DataService}: the model is the constraint's target type, the filter becomes property,
 * identity and composite constraints, the properties ("Model/a/b" is the data service's "a.b") a
 * property spec (a formatted property with its model, formatted by the data service), and the
 * paging the result spec. "@modelKey" is the object itself and
 * "@instanceUuid" the guid of its server. The properties that the data providers of the
 * session's manager servers serve (the parts' {@link VcenterDataProviderFactory}s, one provider
 * per server) are read from those providers, and a predicate on one of them selects the objects
 * its providers find for it.
 */
public class DataServiceQueryProvider implements DataProvider {
   /**
    * Answered from each item's resource object; in a filter it becomes identity constraints rather
    * than a property comparison.
    */
   private static final String MODEL_KEY = "@modelKey";
   /**
    * Answered per object with the server guid from the reference service, never read from the data
    * service.
    */
   private static final String INSTANCE_UUID = "@instanceUuid";
   /** A predicate on "property/@param" gives the parameter of the property; it selects nothing. */
   private static final String PARAMETER = "/@param";
   /** A predicate on "relation/@deprecatedInverse" selects what the value's relation gives. */
   private static final String INVERSE = "/@deprecatedInverse";
   /** A formatted property: "Model/a/b.@formatted", or "Model/a/b/@formatted". */
   private static final String FORMATTED = ".@formatted";
   /**
    * Has the same length, eleven characters, as FORMATTED, which lets dataServiceName strip either
    * suffix with FORMATTED.length().
    */
   private static final String FORMATTED_PATH = "/@formatted";

   private final DataService _dataService;
   private final ObjectReferenceService _objectReferenceService;
   /**
    * Copy-on-write, so register can run while queries iterate the factories; each iteration sees
    * the list as it was when that iteration began.
    */
   private final List<VcenterDataProviderFactory> _vcenterFactories =
         new CopyOnWriteArrayList<VcenterDataProviderFactory>();

   public DataServiceQueryProvider(DataService dataService,
         ObjectReferenceService objectReferenceService) {
      _dataService = dataService;
      _objectReferenceService = objectReferenceService;
   }

   /** Adds the data providers a factory gives for each manager server. */
   public void register(VcenterDataProviderFactory factory) {
      _vcenterFactories.add(factory);
   }

   @Override
   public ResultSet executeQuery(Query query) {
      // Exactly one model is allowed: the data service query gets one target type, and the
      // providers are asked about that model.
      if (query.getResourceModels().size() != 1) {
         throw new IllegalArgumentException("One model per query: " + query.getResourceModels());
      }
      String model = query.getResourceModels().get(0);
      // Built once here and handed to classification, filtering and value fetching, so all three
      // use the same providers.
      Map<String, List<DataProvider>> providers = vcenterProviders();
      List<String> names = new ArrayList<String>();
      List<String> provided = new ArrayList<String>();
      for (String property : query.getProperties()) {
         // A property that any provider of any server serves is read only from the providers; this
         // check comes first, so it wins over the data service.
         if (isProvided(providers, property)) {
            provided.add(property);
         } else if (!property.startsWith("@")) {
            names.add(dataServiceName(property));
         }
      }
      // for the objects of every type: a model may stand for objects of other types
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = names.toArray(new String[names.size()]);
      // Parameters come from the "/@param" predicates of the same filter; the value is null when
      // there are none.
      propertySpec.parameters = parameters(query.getFilter());
      QuerySpec querySpec = new QuerySpec();
      querySpec.name = "cis:" + model;
      querySpec.resourceSpec = new ResourceSpec();
      // Predicates on provider-served properties are resolved by querying the providers before the
      // data service request is sent.
      querySpec.resourceSpec.constraint = constraint(model, query.getFilter(), providers);
      querySpec.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      querySpec.resultSpec = new ResultSpec();
      querySpec.resultSpec.offset = query.getOffset();
      // A negative limit means no limit and becomes a null maximum; for example -1 gives null and
      // 50 gives 50.
      querySpec.resultSpec.maxResultCount = query.getLimit() < 0 ? null : query.getLimit();
      querySpec.options = new HashMap<String, Object>();
      querySpec.options.put(QueryOption.VISE_TO_RISE_TRANSLATOR_STRICT_MODE.name(), Boolean.TRUE);
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { querySpec };

      com.vmware.vise.data.query.ResultSet result = _dataService.getData(request).resultSet[0];
      // A failed query raises IllegalStateException, with the data service error as its cause,
      // instead of returning partial rows.
      if (result.error != null) {
         throw new IllegalStateException("The data service failed on " + query, result.error);
      }
      // A null item array counts as no matches, so the provider lookup and the row loop below run
      // over nothing.
      ResultItem[] items = result.items == null ? new ResultItem[0] : result.items;
      // Provider values are fetched only for the objects the data service returned, after paging
      // and filtering have been applied.
      Map<Object, Map<String, Object>> providedValues =
            providedValues(providers, model, provided, items);
      ResultSet.Builder builder = ResultSet.Builder.properties(query.getProperties());
      for (ResultItem item : items) {
         Map<String, Object> valueByName = new HashMap<String, Object>();
         // The values are indexed by their data service names, which is why the lookup below
         // converts the query's name again.
         for (PropertyValue value : item.properties == null ? new PropertyValue[0] : item.properties) {
            valueByName.put(value.propertyName, value.value);
         }
         // This is null when no provider returned this object, and every provided property of the
         // row is then null.
         Map<String, Object> providedByName = providedValues.get(item.resourceObject);
         List<Object> values = new ArrayList<Object>();
         for (String property : query.getProperties()) {
            // Each requested name is answered by the first rule that matches: the object, its
            // server guid, a provider value, or else the data service value.
            if (MODEL_KEY.equals(property)) {
               values.add(item.resourceObject);
            } else if (INSTANCE_UUID.equals(property)) {
               values.add(_objectReferenceService.getServerGuid(item.resourceObject));
            } else if (provided.contains(property)) {
               values.add(providedByName == null ? null : providedByName.get(property));
            } else {
               values.add(valueByName.get(dataServiceName(property)));
            }
         }
         builder.item(item.resourceObject, values);
      }
      // The total is taken only when the query asks for it; provider-served predicates are already
      // inside it, since they became identity constraints.
      return builder.totalCount(query.getWithTotalCount() ? result.totalMatchedObjectCount : null)
            .build();
   }

   /** Serves every model and property of the data service, so it lists none. */
   @Override
   public QuerySchema getSchema() {
      return QuerySchema.forProperties(Collections.<String, QuerySchema.PropertyInfo>emptyMap());
   }

   /** The parameters that the filter's "property/@param" predicates give; null for none. */
   private static ParameterSpec[] parameters(Filter filter) {
      List<ParameterSpec> parameters = new ArrayList<ParameterSpec>();
      for (PropertyPredicate predicate : filter == null
            ? Collections.<PropertyPredicate>emptyList() : filter.getCriteria()) {
         String property = predicate.getProperty();
         // For example "VirtualMachine/config/name/@param" names "VirtualMachine/config/name",
         // which becomes "config.name" with the predicate's value as its parameter; the operator
         // is ignored.
         if (property.endsWith(PARAMETER)) {
            ParameterSpec parameter = new ParameterSpec();
            parameter.propertyName =
                  dataServiceName(property.substring(0, property.length() - PARAMETER.length()));
            parameter.parameter = predicate.getComparableValue();
            parameters.add(parameter);
         }
      }
      return parameters.isEmpty() ? null : parameters.toArray(new ParameterSpec[parameters.size()]);
   }

   /**
    * "Model/config/name" gives "config.name"; a formatted one ("Model/a/b.@formatted" or
    * "Model/a/b/@formatted") keeps its model ("Model/a/b.@formatted"): the data service reads it
    * from the query service ({@link QueryServicePropertyProvider}), so that the properties the
    * query service adds are formatted too.
    */
   private static String dataServiceName(String property) {
      // For example "Model/a/b/@formatted" loses its last eleven characters to become "Model/a/b"
      // and gets ".@formatted" back, so both spellings arrive as "Model/a/b.@formatted".
      if (property.endsWith(FORMATTED) || property.endsWith(FORMATTED_PATH)) {
         return property.substring(0, property.length() - FORMATTED.length()) + FORMATTED;
      }
      // The first segment is dropped as the model and the rest is joined with dots; a name with no
      // slash, such as "name", gives indexOf -1 and comes back unchanged.
      return property.substring(property.indexOf('/') + 1).replace('/', '.');
   }

   /**
    * @return the data providers of the session's manager servers, by server guid
    */
   private Map<String, List<DataProvider>> vcenterProviders() {
      Map<String, List<DataProvider>> providers = new LinkedHashMap<String, List<DataProvider>>();
      // The session's registry is read only when some factory is registered; with no factory or no
      // registry, the map is empty and every property goes to the data service.
      LinkedVcGroupRegistry registry =
            _vcenterFactories.isEmpty() ? null : VimSessionUtil.getLinkedVcGroupRegistry();
      for (LinkedVcGroup group : registry == null ? new LinkedVcGroup[0]
            : registry.getLinkedVcGroups()) {
         for (VcService service : group.getVcServices()) {
            for (VcenterDataProviderFactory factory : _vcenterFactories) {
               // Each factory adds one provider per server guid, so a server's list holds one
               // entry per factory, in registration order.
               providers.computeIfAbsent(service.getServiceGuid(), g -> new ArrayList<DataProvider>())
                     .add(factory.getDataProviderForVcenter(service.getServiceGuid()));
            }
         }
      }
      return providers;
   }

   private static boolean isProvided(Map<String, List<DataProvider>> providers, String property) {
      // Each provider's schema is asked on every call; a property counts as provided if a single
      // server serves it, even when the other servers do not.
      for (List<DataProvider> serverProviders : providers.values()) {
         for (DataProvider provider : serverProviders) {
            if (provider.getSchema().hasProperty(property)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * @return the values of the properties that the data providers of the objects' servers give,
    *       by object and property
    */
   private Map<Object, Map<String, Object>> providedValues(
         Map<String, List<DataProvider>> providers, String model, List<String> properties,
         ResultItem[] items) {
      Map<String, List<Object>> objectsByServer = new LinkedHashMap<String, List<Object>>();
      // With no provided properties this loop runs over nothing and the result is empty, so no
      // provider is queried.
      for (ResultItem item : properties.isEmpty() ? new ResultItem[0] : items) {
         // Objects are grouped by server guid, so each server's providers are asked only about
         // that server's objects.
         objectsByServer.computeIfAbsent(_objectReferenceService.getServerGuid(item.resourceObject),
               g -> new ArrayList<Object>()).add(item.resourceObject);
      }
      Map<Object, Map<String, Object>> values = new HashMap<Object, Map<String, Object>>();
      for (Map.Entry<String, List<Object>> server : objectsByServer.entrySet()) {
         Filter ofObjects = new Filter(Collections.singletonList(new PropertyPredicate(MODEL_KEY,
               PropertyPredicate.ComparisonOperator.IN, server.getValue())));
         // Objects whose server has no providers get no entry, so their provided values stay null.
         for (DataProvider provider : providers.getOrDefault(server.getKey(),
               Collections.<DataProvider>emptyList())) {
            List<String> selected = new ArrayList<String>();
            // @modelKey always comes first, so index 0 of each row is the object and the requested
            // properties start at index 1.
            selected.add(MODEL_KEY);
            for (String property : properties) {
               if (provider.getSchema().hasProperty(property)) {
                  selected.add(property);
               }
            }
            // A size of one means this provider serves none of the requested properties, so it is
            // skipped.
            if (selected.size() == 1) {
               continue;
            }
            ResultSet result = provider.executeQuery(new Query(selected,
                  Collections.singletonList(model), ofObjects, 0, -1, false));
            for (ResourceItem item : result.getItems()) {
               Map<String, Object> objectValues =
                     values.computeIfAbsent(item.getKey(), o -> new HashMap<String, Object>());
               for (int i = 1; i < selected.size(); i++) {
                  // If two providers of one server serve the same property, the later one in the
                  // list overwrites the earlier value.
                  objectValues.put(selected.get(i), item.getPropertyValues().get(i));
               }
            }
         }
      }
      return values;
   }

   private Constraint constraint(String model, Filter filter,
         Map<String, List<DataProvider>> providers) {
      if (filter == null) {
         return typeConstraint(model);
      }
      List<Constraint> constraints = new ArrayList<Constraint>();
      for (PropertyPredicate predicate : filter.getCriteria()) {
         // Parameter predicates only feed the property spec's parameters and select nothing.
         if (predicate.getProperty().endsWith(PARAMETER)) {
            continue;
         }
         constraints.add(isProvided(providers, predicate.getProperty())
               ? providedObjects(providers, model, predicate) : constraint(model, predicate));
      }
      // The list is empty when every predicate was a parameter, and the query then selects every
      // object of the model.
      if (constraints.isEmpty()) {
         return typeConstraint(model);
      }
      // Any operator other than OR combines as AND; a single constraint is returned without a
      // composite around it.
      return combine(model, constraints,
            filter.getOperator() == LogicalOperator.OR ? Conjoiner.OR : Conjoiner.AND);
   }

   /** @return the objects that the data providers serving the predicate's property find */
   private static Constraint providedObjects(Map<String, List<DataProvider>> providers,
         String model, PropertyPredicate predicate) {
      List<Constraint> identities = new ArrayList<Constraint>();
      // Each provider is asked only for object keys, with this single predicate, all results and
      // no count.
      Query query = new Query(Collections.singletonList(MODEL_KEY), Collections.singletonList(model),
            new Filter(Collections.singletonList(predicate)), 0, -1, false);
      // The providers of every server are asked, not just one server's, and each key found becomes
      // an identity constraint.
      for (List<DataProvider> serverProviders : providers.values()) {
         for (DataProvider provider : serverProviders) {
            if (provider.getSchema().hasProperty(predicate.getProperty())) {
               for (ResourceItem item : provider.executeQuery(query).getItems()) {
                  identities.add(equalTo(model, MODEL_KEY, item.getKey()));
               }
            }
         }
      }
      // The OR is built even when no provider found any object, in which case it has no nested
      // constraint.
      CompositeConstraint objects = new CompositeConstraint();
      objects.targetType = model;
      objects.conjoiner = Conjoiner.OR;
      objects.nestedConstraints = identities.toArray(new Constraint[identities.size()]);
      return objects;
   }

   private Constraint constraint(String model, PropertyPredicate predicate) {
      Object value = predicate.getComparableValue();
      switch (predicate.getOperator()) {
      case EQUAL:
         if (predicate.getProperty().endsWith(INVERSE)) {
            return relatedTo(model, predicate.getProperty(), value);
         }
         return equalTo(model, predicate.getProperty(), value);
      case NOT_EQUAL:
         // NOT_EQUAL becomes the model's objects except those equal to the value.
         return except(model, equalTo(model, predicate.getProperty(), value));
      case IN:
      case NOT_IN:
         List<Constraint> equals = new ArrayList<Constraint>();
         // The value must be a collection; for example IN [a, b] gives (= a) OR (= b), and a
         // one-element list gives just that one equality.
         for (Object element : (Collection<?>) value) {
            equals.add(equalTo(model, predicate.getProperty(), element));
         }
         Constraint in = combine(model, equals, Conjoiner.OR);
         return predicate.getOperator() == PropertyPredicate.ComparisonOperator.IN
               ? in : except(model, in);
      case LIKE:
         // The value becomes text through String.valueOf, so a null value becomes the text "null".
         return like(model, predicate.getProperty(), String.valueOf(value));
      default:
         throw new IllegalArgumentException("Unsupported predicate " + predicate);
      }
   }

   private static Constraint equalTo(String model, String property, Object value) {
      // A comparison on the object itself becomes an identity constraint instead of a property
      // comparison.
      if (MODEL_KEY.equals(property)) {
         ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
         identity.targetType = model;
         identity.target = value;
         return identity;
      }
      return propertyConstraint(model, property, Comparator.EQUALS, value);
   }

   /** The objects of the model that "relation/@deprecatedInverse" of the value leads to. */
   private static Constraint relatedTo(String model, String property, Object value) {
      // For example "VirtualMachine/host/@deprecatedInverse" loses its suffix to become
      // "VirtualMachine/host", and the relation is its last segment, "host".
      String relation = property.substring(0, property.length() - INVERSE.length());
      ObjectIdentityConstraint object = new ObjectIdentityConstraint();
      object.target = value;
      RelationalConstraint related = new RelationalConstraint();
      related.targetType = model;
      related.relation = relation.substring(relation.lastIndexOf('/') + 1);
      related.hasInverseRelation = Boolean.TRUE;
      related.constraintOnRelatedObject = object;
      return related;
   }

   /**
    * "%text%" is contains, "text%" starts with, "%text" ends with, "text" equals; an unescaped "*"
    * stands for "%" and "\*" for a plain "*".
    */
   private static Constraint like(String model, String property, String pattern) {
      // An unescaped "*" becomes "%" first, then "\*" becomes a literal "*"; for example "a\*b*"
      // becomes "a\*b%" and then "a*b%".
      pattern = pattern.replaceAll("(?<!\\\\)\\*", "%").replace("\\*", "*");
      boolean anyStart = pattern.startsWith("%");
      // The length check keeps a lone "%" from counting as both start and end; that pattern gives
      // ENDS_WITH on empty text.
      boolean anyEnd = pattern.length() > 1 && pattern.endsWith("%");
      String text = pattern.substring(anyStart ? 1 : 0, pattern.length() - (anyEnd ? 1 : 0));
      // A "%" left inside the text cannot be expressed with one comparator, and the object itself
      // has no text to match, so both cases are rejected.
      if (text.indexOf('%') >= 0 || MODEL_KEY.equals(property)) {
         throw new IllegalArgumentException("Unsupported LIKE " + pattern + " on " + property);
      }
      // For example "%web%" gives CONTAINS "web", "web%" gives STARTS_WITH, "%web" gives ENDS_WITH
      // and "web" gives EQUALS.
      Comparator comparator = anyStart && anyEnd ? Comparator.CONTAINS
            : anyStart ? Comparator.ENDS_WITH : anyEnd ? Comparator.STARTS_WITH : Comparator.EQUALS;
      return propertyConstraint(model, property, comparator, text);
   }

   private static PropertyConstraint propertyConstraint(String model, String property,
         Comparator comparator, Object value) {
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.targetType = model;
      constraint.propertyName = dataServiceName(property);
      constraint.comparator = comparator;
      constraint.comparableValue = value;
      return constraint;
   }

   /** The objects of the model that the constraint does not select. */
   private static Constraint except(String model, Constraint excluded) {
      List<Constraint> constraints = new ArrayList<Constraint>();
      // The order matters: the whole model comes first and the excluded set second.
      constraints.add(typeConstraint(model));
      constraints.add(excluded);
      return combine(model, constraints, Conjoiner.EXCEPT);
   }

   private static Constraint combine(String model, List<Constraint> constraints, Conjoiner conjoiner) {
      // A single constraint is returned as it is; an empty list, as from IN with an empty
      // collection, gives a composite with no nested constraint.
      if (constraints.size() == 1) {
         return constraints.get(0);
      }
      CompositeConstraint composite = new CompositeConstraint();
      composite.targetType = model;
      composite.conjoiner = conjoiner;
      composite.nestedConstraints = constraints.toArray(new Constraint[constraints.size()]);
      return composite;
   }

   private static Constraint typeConstraint(String model) {
      // A bare constraint with only a target type selects every object of that model.
      Constraint constraint = new Constraint();
      constraint.targetType = model;
      return constraint;
   }
}

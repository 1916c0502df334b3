package com.vmware.vise.data.cis;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.provider.DataProvider;
import com.vmware.vise.data.Constraint;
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
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the queries of the query service (com.vmware.cis.data) from the platform's
 * {@link DataService}: the model is the constraint's target type, the filter becomes property,
 * identity and composite constraints, the properties ("Model/a/b" is the data service's "a.b") a
 * property spec, and the paging the result spec. "@modelKey" is the object itself and
 * "@instanceUuid" the guid of its server.
 */
public class DataServiceQueryProvider implements DataProvider {
   private static final String MODEL_KEY = "@modelKey";
   private static final String INSTANCE_UUID = "@instanceUuid";

   private final DataService _dataService;
   private final ObjectReferenceService _objectReferenceService;

   public DataServiceQueryProvider(DataService dataService,
         ObjectReferenceService objectReferenceService) {
      _dataService = dataService;
      _objectReferenceService = objectReferenceService;
   }

   @Override
   public ResultSet executeQuery(Query query) {
      if (query.getResourceModels().size() != 1) {
         throw new IllegalArgumentException("One model per query: " + query.getResourceModels());
      }
      String model = query.getResourceModels().get(0);
      List<String> names = new ArrayList<String>();
      for (String property : query.getProperties()) {
         if (!property.startsWith("@")) {
            names.add(dataServiceName(property));
         }
      }
      // for the objects of every type: a model may stand for objects of other types
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = names.toArray(new String[names.size()]);
      QuerySpec querySpec = new QuerySpec();
      querySpec.name = "cis:" + model;
      querySpec.resourceSpec = new ResourceSpec();
      querySpec.resourceSpec.constraint = constraint(model, query.getFilter());
      querySpec.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      querySpec.resultSpec = new ResultSpec();
      querySpec.resultSpec.offset = query.getOffset();
      querySpec.resultSpec.maxResultCount = query.getLimit() < 0 ? null : query.getLimit();
      querySpec.options = new HashMap<String, Object>();
      querySpec.options.put(QueryOption.VISE_TO_RISE_TRANSLATOR_STRICT_MODE.name(), Boolean.TRUE);
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { querySpec };

      com.vmware.vise.data.query.ResultSet result = _dataService.getData(request).resultSet[0];
      if (result.error != null) {
         throw new IllegalStateException("The data service failed on " + query, result.error);
      }
      ResultSet.Builder builder = ResultSet.Builder.properties(query.getProperties());
      for (ResultItem item : result.items == null ? new ResultItem[0] : result.items) {
         Map<String, Object> valueByName = new HashMap<String, Object>();
         for (PropertyValue value : item.properties == null ? new PropertyValue[0] : item.properties) {
            valueByName.put(value.propertyName, value.value);
         }
         List<Object> values = new ArrayList<Object>();
         for (String property : query.getProperties()) {
            if (MODEL_KEY.equals(property)) {
               values.add(item.resourceObject);
            } else if (INSTANCE_UUID.equals(property)) {
               values.add(_objectReferenceService.getServerGuid(item.resourceObject));
            } else {
               values.add(valueByName.get(dataServiceName(property)));
            }
         }
         builder.item(item.resourceObject, values);
      }
      return builder.totalCount(query.getWithTotalCount() ? result.totalMatchedObjectCount : null)
            .build();
   }

   /** Serves every model and property of the data service, so it lists none. */
   @Override
   public QuerySchema getSchema() {
      return QuerySchema.forProperties(Collections.<String, QuerySchema.PropertyInfo>emptyMap());
   }

   /** "Model/config/name" gives "config.name". */
   private static String dataServiceName(String property) {
      return property.substring(property.indexOf('/') + 1).replace('/', '.');
   }

   private Constraint constraint(String model, Filter filter) {
      if (filter == null) {
         return typeConstraint(model);
      }
      List<Constraint> constraints = new ArrayList<Constraint>();
      for (PropertyPredicate predicate : filter.getCriteria()) {
         constraints.add(constraint(model, predicate));
      }
      return combine(model, constraints,
            filter.getOperator() == LogicalOperator.OR ? Conjoiner.OR : Conjoiner.AND);
   }

   private Constraint constraint(String model, PropertyPredicate predicate) {
      Object value = predicate.getComparableValue();
      switch (predicate.getOperator()) {
      case EQUAL:
         return equalTo(model, predicate.getProperty(), value);
      case NOT_EQUAL:
         return except(model, equalTo(model, predicate.getProperty(), value));
      case IN:
      case NOT_IN:
         List<Constraint> equals = new ArrayList<Constraint>();
         for (Object element : (Collection<?>) value) {
            equals.add(equalTo(model, predicate.getProperty(), element));
         }
         Constraint in = combine(model, equals, Conjoiner.OR);
         return predicate.getOperator() == PropertyPredicate.ComparisonOperator.IN
               ? in : except(model, in);
      case LIKE:
         return like(model, predicate.getProperty(), String.valueOf(value));
      default:
         throw new IllegalArgumentException("Unsupported predicate " + predicate);
      }
   }

   private static Constraint equalTo(String model, String property, Object value) {
      if (MODEL_KEY.equals(property)) {
         ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
         identity.targetType = model;
         identity.target = value;
         return identity;
      }
      return propertyConstraint(model, property, Comparator.EQUALS, value);
   }

   /** "%text%" is contains, "text%" starts with, "%text" ends with, "text" equals. */
   private static Constraint like(String model, String property, String pattern) {
      boolean anyStart = pattern.startsWith("%");
      boolean anyEnd = pattern.length() > 1 && pattern.endsWith("%");
      String text = pattern.substring(anyStart ? 1 : 0, pattern.length() - (anyEnd ? 1 : 0));
      if (text.indexOf('%') >= 0 || MODEL_KEY.equals(property)) {
         throw new IllegalArgumentException("Unsupported LIKE " + pattern + " on " + property);
      }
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
      constraints.add(typeConstraint(model));
      constraints.add(excluded);
      return combine(model, constraints, Conjoiner.EXCEPT);
   }

   private static Constraint combine(String model, List<Constraint> constraints, Conjoiner conjoiner) {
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
      Constraint constraint = new Constraint();
      constraint.targetType = model;
      return constraint;
   }
}

/*
 * Lets the data service treat "Model/property" names as ordinary properties while their values and
 * matches come from the query service. The constructor registers the instance as a data adapter
 * for every type and as a constraint transformer. getProperties groups the requested names by
 * model and runs one query per model over all requested objects. transform walks a constraint tree
 * and swaps each such property constraint for an OR of the object identities the query service
 * finds, copying only the branches that change.
 */
package com.vmware.vise.data.cis;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.transform.Transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives the data service the properties named "Model/property" (such as
 * "com.vmware.content.LibraryModel/isLocalLibrary", which the beans and models registered with the
 * query service of the query library (com.vmware.cis.data) add) from that query service: their
 * values, as a property provider of every type, and the objects a property constraint on them
 * selects, in place of that constraint. The query service reads the properties it does not add
 * from the data service without their model part ({@link DataServiceQueryProvider}), so its
 * requests never come back here, but for a formatted one: that comes here as its plain property
 * (the data service formats it), which the query service reads or adds.
 */
public class QueryServicePropertyProvider
      implements PropertyProviderAdapter, Transformer<Constraint, Constraint> {
   private static final String MODEL_KEY = "@modelKey";

   private final QueryService _queryService;

   public QueryServicePropertyProvider(DataServiceExtensionRegistryInternal registry,
         QueryService queryService) {
      _queryService = queryService;
      TypeInfo everyType = new TypeInfo();
      everyType.type = "*";
      everyType.properties = new String[] { "*/*" };
      registry.registerDataAdapter(this, new TypeInfo[] { everyType });
      registry.registerConstraintTransformer(this);
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Map<String, Set<String>> propertiesByModel = new LinkedHashMap<String, Set<String>>();
      for (PropertySpec spec : propertyRequest.properties) {
         for (String property : spec.propertyNames != null ? spec.propertyNames : new String[0]) {
            String model = modelOf(property);
            // Names with no model, such as "config.name", are not answered here.
            if (model != null) {
               // A set per model drops a name requested twice and keeps the order of first
               // request.
               propertiesByModel.computeIfAbsent(model, m -> new LinkedHashSet<String>())
                     .add(property);
            }
         }
      }
      Map<Object, List<PropertyValue>> valuesByObject =
            new LinkedHashMap<Object, List<PropertyValue>>();
      for (Map.Entry<String, Set<String>> model : propertiesByModel.entrySet()) {
         List<String> properties = new ArrayList<String>(model.getValue());
         // One query per model filters on all requested objects, whatever their type; objects the
         // query service does not return get no item.
         com.vmware.cis.data.api.ResultSet result = _queryService.select(properties)
               .from(model.getKey())
               .where(new PropertyPredicate(MODEL_KEY, ComparisonOperator.IN,
                     Arrays.asList(propertyRequest.objects)))
               .fetch();
         for (ResourceItem item : result.getItems()) {
            for (String property : properties) {
               PropertyValue value = new PropertyValue();
               value.resourceObject = item.getKey();
               value.propertyName = property;
               value.value = item.get(property);
               // An object returned under two models collects the values of both in one list, so
               // it yields a single result item.
               valuesByObject.computeIfAbsent(item.getKey(), o -> new ArrayList<PropertyValue>())
                     .add(value);
            }
         }
      }
      List<ResultItem> items = new ArrayList<ResultItem>();
      for (Map.Entry<Object, List<PropertyValue>> e : valuesByObject.entrySet()) {
         ResultItem item = new ResultItem();
         item.resourceObject = e.getKey();
         item.properties = e.getValue().toArray(new PropertyValue[0]);
         items.add(item);
      }
      ResultSet result = new ResultSet();
      result.items = items.toArray(new ResultItem[0]);
      return result;
   }

   @Override
   public Result<Constraint> transform(Constraint constraint) {
      Constraint rewritten = rewrite(constraint);
      // The change is detected by identity: rewrite returns the very same instance whenever
      // nothing under it was replaced.
      return new Result<Constraint>(rewritten, rewritten != constraint);
   }

   private Constraint rewrite(Constraint constraint) {
      if (constraint instanceof CompositeConstraint
            && ((CompositeConstraint) constraint).nestedConstraints != null) {
         CompositeConstraint composite = (CompositeConstraint) constraint;
         Constraint[] nested = new Constraint[composite.nestedConstraints.length];
         boolean changed = false;
         for (int i = 0; i < nested.length; i++) {
            nested[i] = rewrite(composite.nestedConstraints[i]);
            changed |= nested[i] != composite.nestedConstraints[i];
         }
         if (!changed) {
            return constraint;
         }
         // The clone gets the new children, and the caller's composite is left as it was.
         CompositeConstraint copy = composite.clone();
         copy.nestedConstraints = nested;
         return copy;
      }
      if (constraint instanceof RelationalConstraint) {
         RelationalConstraint relational = (RelationalConstraint) constraint;
         Constraint related = rewrite(relational.constraintOnRelatedObject);
         if (related == relational.constraintOnRelatedObject) {
            return constraint;
         }
         // The clone takes the rewritten related constraint; the original relational constraint is
         // not modified.
         RelationalConstraint copy = relational.clone();
         copy.constraintOnRelatedObject = related;
         return copy;
      }
      if (constraint instanceof PropertyConstraint
            && modelOf(((PropertyConstraint) constraint).propertyName) != null) {
         return objects((PropertyConstraint) constraint);
      }
      // Identity constraints, plain type constraints and properties without a model pass through
      // unchanged.
      return constraint;
   }

   /** @return the objects the query service finds for the property constraint */
   private Constraint objects(PropertyConstraint constraint) {
      // Selects only object keys, filtering on the full "Model/property" name, within that name's
      // model.
      com.vmware.cis.data.api.ResultSet result = _queryService.select(MODEL_KEY)
            .from(modelOf(constraint.propertyName))
            .where(predicate(constraint))
            .fetch();
      List<Constraint> identities = new ArrayList<Constraint>();
      for (ResourceItem item : result.getItems()) {
         ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
         // The identities carry no target type; the enclosing OR carries the original constraint's
         // type.
         identity.target = item.getKey();
         identities.add(identity);
      }
      CompositeConstraint objects = new CompositeConstraint();
      objects.targetType = constraint.targetType;
      objects.conjoiner = Conjoiner.OR;
      objects.nestedConstraints = identities.toArray(new Constraint[0]);
      return objects;
   }

   private static PropertyPredicate predicate(PropertyConstraint constraint) {
      String property = constraint.propertyName;
      Object value = constraint.comparableValue;
      Comparator comparator =
            constraint.comparator != null ? constraint.comparator : Comparator.EQUALS;
      switch (comparator) {
         case EQUALS:
            return new PropertyPredicate(property, ComparisonOperator.EQUAL, value);
         case NOT_EQUALS:
            return new PropertyPredicate(property, ComparisonOperator.NOT_EQUAL, value);
         case CONTAINS:
            // For example CONTAINS "web" becomes LIKE "%web%", STARTS_WITH gives "web%" and
            // ENDS_WITH gives "%web"; a "%" inside the value is kept as it is.
            return new PropertyPredicate(property, ComparisonOperator.LIKE, "%" + value + "%");
         case STARTS_WITH:
            return new PropertyPredicate(property, ComparisonOperator.LIKE, value + "%");
         case ENDS_WITH:
            return new PropertyPredicate(property, ComparisonOperator.LIKE, "%" + value);
         default:
            // Any other comparator makes the whole transform fail with IllegalArgumentException.
            throw new IllegalArgumentException("The query service cannot compare " + property
                  + " with " + comparator);
      }
   }

   /** @return the model of "Model/property" (a name in capitals or with dots), else null */
   private static String modelOf(String property) {
      int slash = property != null ? property.indexOf('/') : -1;
      // No slash, or a slash at index 0 as in "/name", means no model.
      if (slash <= 0) {
         return null;
      }
      String model = property.substring(0, slash);
      // The first segment is a model only if it starts with a capital or contains a dot:
      // "VirtualMachine/name" has one and "config/name" has none.
      return Character.isUpperCase(model.charAt(0)) || model.indexOf('.') >= 0 ? model : null;
   }
}

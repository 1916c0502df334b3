// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.internal.query;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.PredicateProperty;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.model.QueryModel;
import com.vmware.cis.data.model.Relationship;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.cis.data.provider.DataProvider;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs queries over a data source (the data service of the platform) and adds the properties that
 * the registered beans and models define:
 * <ul>
 * <li>{@link PropertyProvider} methods of beans, called with one object or with the collection of
 * objects (then answering one value per object, in order);
 * <li>{@link DerivedProperty} methods, called per object with the values of their
 * {@link SourceProperty} parameters;
 * <li>{@link PredicateProperty} methods, whose predicate or filter stands for the property in a
 * filter and gives its value when it is selected;
 * <li>fields of {@link QueryModel} classes: a {@link Property} of the objects reached through
 * {@link Relationship}s, or of another model.
 * </ul>
 * Filters on the source's own properties go to the source with the paging; filters on added
 * properties and on "@instanceUuid" (the guid of the object's server) are applied here, and the
 * paging after them.
 */
public final class QueryEngine {
   public static final String MODEL_KEY = "@modelKey";
   private static final String INSTANCE_UUID = "@instanceUuid";

   private final DataProvider _source;
   private final Map<String, Added> _added = new ConcurrentHashMap<String, Added>();

   public QueryEngine(DataProvider source) {
      _source = source;
   }

   /**
    * Registers the annotated methods of a bean, or the static methods and query model fields of a
    * class. Objects without these annotations are ignored.
    */
   public void register(Object beanOrModelClass) {
      boolean isClass = beanOrModelClass instanceof Class;
      Class<?> type = isClass ? (Class<?>) beanOrModelClass : beanOrModelClass.getClass();
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
         for (Method method : c.getDeclaredMethods()) {
            PropertyProvider provider = method.getAnnotation(PropertyProvider.class);
            DerivedProperty derived = method.getAnnotation(DerivedProperty.class);
            PredicateProperty predicate = method.getAnnotation(PredicateProperty.class);
            if (provider == null && derived == null && predicate == null) {
               continue;
            }
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
               if (isClass) {
                  throw new IllegalArgumentException("Register an instance of " + type.getName()
                        + " for its method " + method.getName());
               }
               target = beanOrModelClass;
            }
            method.setAccessible(true);
            if (provider != null) {
               _added.put(provider.value(), new Provided(target, method));
            } else if (derived != null) {
               _added.put(derived.value(), new Derived(derived.value(), target, method));
            } else {
               _added.put(predicate.value(), new Predicated(predicate.value(), method));
            }
         }
      }
      QueryModel model = type.getAnnotation(QueryModel.class);
      if (model != null) {
         for (Field field : type.getDeclaredFields()) {
            Property property = field.getAnnotation(Property.class);
            if (property != null) {
               Relationship relationship = field.getAnnotation(Relationship.class);
               String name = model.value() + "/" + field.getName();
               _added.put(name, new ModelField(name,
                     relationship == null ? new String[0] : relationship.value(),
                     property.value()[0], field.getType()));
            }
         }
      }
   }

   /** Runs a query: the properties are those of the query, in its order. */
   public ResultSet execute(Query query) {
      List<String> models = query.getResourceModels();
      if (models.size() > 1) {
         return executeOverModels(query);
      }
      String model = models.get(0);
      Cond cond = query.getFilter() == null ? Cond.TRUE : toCond(model, query.getFilter());
      if (cond == Cond.FALSE) {
         return ResultSet.Builder.properties(query.getProperties())
               .totalCount(query.getWithTotalCount() ? 0 : null).build();
      }
      Cond pushed = Cond.TRUE;
      Cond rest = cond;
      if (isPushable(cond)) {
         pushed = cond;
         rest = Cond.TRUE;
      } else if (cond.operator == LogicalOperator.AND) {
         List<Cond> here = new ArrayList<Cond>();
         List<Cond> there = new ArrayList<Cond>();
         for (Cond child : cond.children) {
            (isPushable(child) ? there : here).add(child);
         }
         pushed = Cond.node(LogicalOperator.AND, there);
         rest = Cond.node(LogicalOperator.AND, here);
      }

      List<String> selected = new ArrayList<String>();
      for (String property : query.getProperties()) {
         selected.add(qualify(model, property));
      }
      Set<String> needed = new LinkedHashSet<String>(selected);
      rest.collectProperties(needed);
      Set<String> fromSource = new LinkedHashSet<String>();
      fromSource.add(MODEL_KEY);
      for (String property : needed) {
         if (isSourceProperty(property)) {
            fromSource.add(property);
         }
      }
      Filter filter = pushed == Cond.TRUE ? null : pushed.toFilter();
      boolean pagedAtSource = rest == Cond.TRUE;
      ResultSet result = _source.executeQuery(new Query(new ArrayList<String>(fromSource),
            models, filter, pagedAtSource ? query.getOffset() : 0,
            pagedAtSource ? query.getLimit() : -1, pagedAtSource && query.getWithTotalCount()));

      Table table = new Table(new ArrayList<String>(fromSource), result.getItems());
      Integer totalCount = result.getTotalCount();
      if (!pagedAtSource) {
         List<String> toAdd = new ArrayList<String>();
         Set<String> restProperties = new LinkedHashSet<String>();
         rest.collectProperties(restProperties);
         toAdd.addAll(restProperties);
         table.add(model, toAdd);
         List<Integer> rows = new ArrayList<Integer>();
         for (int row = 0; row < table.keys.size(); row++) {
            if (rest.matches(table, row)) {
               rows.add(row);
            }
         }
         totalCount = query.getWithTotalCount() ? rows.size() : null;
         int from = Math.min(query.getOffset(), rows.size());
         int to = query.getLimit() < 0 ? rows.size() : Math.min(rows.size(), from + query.getLimit());
         table = table.rows(rows.subList(from, to));
      }
      table.add(model, selected);

      ResultSet.Builder builder = ResultSet.Builder.properties(query.getProperties());
      for (int row = 0; row < table.keys.size(); row++) {
         List<Object> values = new ArrayList<Object>();
         for (String property : selected) {
            values.add(table.columns.get(property).get(row));
         }
         builder.item(table.keys.get(row), values);
      }
      return builder.totalCount(totalCount).build();
   }

   /** A query over several models: the results one model after the other, paged together. */
   private ResultSet executeOverModels(Query query) {
      List<ResourceItem> items = new ArrayList<ResourceItem>();
      int total = 0;
      for (String model : query.getResourceModels()) {
         ResultSet result = execute(new Query(query.getProperties(), Collections.singletonList(model),
               query.getFilter(), 0, -1, false));
         items.addAll(result.getItems());
         total += result.getItems().size();
      }
      int from = Math.min(query.getOffset(), items.size());
      int to = query.getLimit() < 0 ? items.size() : Math.min(items.size(), from + query.getLimit());
      ResultSet.Builder builder = ResultSet.Builder.properties(query.getProperties());
      for (ResourceItem item : items.subList(from, to)) {
         builder.item(item.getKey(), item.getPropertyValues());
      }
      return builder.totalCount(query.getWithTotalCount() ? total : null).build();
   }

   /**
    * @return the values of a property of the objects, in their order (null where an object has
    *    none)
    */
   public List<Object> values(String model, List<Object> keys, String property) {
      return columns(model, keys, Collections.singletonList(qualify(model, property)), null)
            .get(0);
   }

   /**
    * Follows relationships from the objects: "Model/property" to the objects the property refers
    * to, "Model/property~" to the objects of the model whose property refers to the current ones.
    *
    * @return for each object, the objects reached at the end, without repetition
    */
   public List<List<Object>> follow(String model, String[] relationships, List<Object> keys) {
      List<List<Object>> reached = new ArrayList<List<Object>>();
      for (Object key : keys) {
         reached.add(Collections.singletonList(key));
      }
      for (String relationship : relationships) {
         boolean inverse = relationship.endsWith("~");
         String property = qualify(model, inverse
               ? relationship.substring(0, relationship.length() - 1) : relationship);
         String relationModel = modelOf(property);
         List<Object> current = distinct(reached);
         Map<Object, List<Object>> next = new HashMap<Object, List<Object>>();
         for (Object key : current) {
            next.put(key, new ArrayList<Object>());
         }
         if (!inverse) {
            List<Object> targets = values(relationModel, current, property);
            for (int i = 0; i < current.size(); i++) {
               for (Object target : Values.elements(targets.get(i))) {
                  if (target != null) {
                     next.get(current.get(i)).add(target);
                  }
               }
            }
         } else if (!current.isEmpty()) {
            ResultSet referring = execute(new Query(Arrays.asList(MODEL_KEY, property),
                  Collections.singletonList(relationModel),
                  new Filter(Collections.singletonList(
                        new PropertyPredicate(property, ComparisonOperator.IN, current))), 0, -1, false));
            for (ResourceItem item : referring.getItems()) {
               for (Object target : Values.elements(item.getPropertyValues().get(1))) {
                  List<Object> referred = next.get(target);
                  if (referred != null) {
                     referred.add(item.getKey());
                  }
               }
            }
         }
         List<List<Object>> stepped = new ArrayList<List<Object>>();
         for (List<Object> objects : reached) {
            List<List<Object>> targets = new ArrayList<List<Object>>();
            for (Object object : objects) {
               targets.add(next.get(object));
            }
            stepped.add(distinct(targets));
         }
         reached = stepped;
         model = relationModel;
      }
      return reached;
   }

   /** The objects of the lists, each once, in the order met. */
   public static List<Object> distinct(List<List<Object>> lists) {
      Set<Object> objects = new LinkedHashSet<Object>();
      for (List<Object> list : lists) {
         objects.addAll(list);
      }
      return new ArrayList<Object>(objects);
   }

   /**
    * "path" of the model gives "Model/path"; "Model/path" and "@name" stay ("Model/@name" gives
    * "@name").
    */
   public static String qualify(String model, String property) {
      String local = localName(property);
      if (local.startsWith("@")) {
         return local;
      }
      return local.equals(property) ? model + "/" + property : property;
   }

   /** "Model/path" gives "path"; "path" stays. */
   public static String localName(String property) {
      String model = modelOf(property);
      return model == null ? property : property.substring(model.length() + 1);
   }

   /** @return the model part of "Model/path" (a name in capitals or with dots), or null */
   public static String modelOf(String property) {
      int slash = property.indexOf('/');
      if (slash <= 0) {
         return null;
      }
      String head = property.substring(0, slash);
      return Character.isUpperCase(head.charAt(0)) || head.indexOf('.') >= 0 ? head : null;
   }

   private boolean isSourceProperty(String property) {
      return !_added.containsKey(property);
   }

   /** Whether the source can filter by the condition: predicates on its properties, in one level. */
   private boolean isPushable(Cond cond) {
      if (cond.predicate != null) {
         return !cond.not && isSourceProperty(cond.predicate.getProperty())
               && !INSTANCE_UUID.equals(cond.predicate.getProperty());
      }
      if (cond.children.isEmpty()) {
         return false;
      }
      for (Cond child : cond.children) {
         if (child.predicate == null || !isPushable(child)) {
            return false;
         }
      }
      return true;
   }

   /**
    * The values of properties of objects, as columns in the order of the objects. A property named
    * as the derived property being computed is read from the source.
    */
   private List<List<Object>> columns(String model, List<Object> keys, List<String> properties,
         String computing) {
      Table table = new Table(Collections.singletonList(MODEL_KEY), Collections.<ResourceItem>emptyList());
      table.keys.addAll(keys);
      table.columns.get(MODEL_KEY).addAll(keys);
      List<String> fromSource = new ArrayList<String>();
      for (String property : properties) {
         if (property.equals(computing) || isSourceProperty(property) && !MODEL_KEY.equals(property)) {
            fromSource.add(property);
         }
      }
      if (!fromSource.isEmpty() && !keys.isEmpty()) {
         List<String> selected = new ArrayList<String>(fromSource);
         selected.add(0, MODEL_KEY);
         ResultSet result = _source.executeQuery(new Query(selected, Collections.singletonList(model),
               new Filter(Collections.singletonList(
                     new PropertyPredicate(MODEL_KEY, ComparisonOperator.IN, keys))), 0, -1, false));
         Map<Object, ResourceItem> byKey = new HashMap<Object, ResourceItem>();
         for (ResourceItem item : result.getItems()) {
            byKey.put(item.getKey(), item);
         }
         for (int i = 0; i < fromSource.size(); i++) {
            List<Object> column = new ArrayList<Object>();
            for (Object key : keys) {
               ResourceItem item = byKey.get(key);
               column.add(item == null ? null : item.getPropertyValues().get(i + 1));
            }
            table.columns.put(fromSource.get(i), column);
         }
      }
      List<String> others = new ArrayList<String>(properties);
      others.removeAll(fromSource);
      table.add(model, others);
      List<List<Object>> columns = new ArrayList<List<Object>>();
      for (String property : properties) {
         columns.add(table.columns.get(property));
      }
      return columns;
   }

   private Cond toCond(String model, Filter filter) {
      List<Cond> children = new ArrayList<Cond>();
      for (PropertyPredicate predicate : filter.getCriteria()) {
         children.add(toCond(model, predicate));
      }
      return Cond.node(filter.getOperator(), children);
   }

   private Cond toCond(String model, PropertyPredicate predicate) {
      String property = qualify(model, predicate.getProperty());
      Object value = predicate.getComparableValue();
      ComparisonOperator operator = predicate.getOperator();
      Added added = _added.get(property);
      if (added instanceof Predicated) {
         boolean positive;
         if (operator == ComparisonOperator.EQUAL || operator == ComparisonOperator.NOT_EQUAL) {
            positive = Boolean.TRUE.equals(value) == (operator == ComparisonOperator.EQUAL);
         } else {
            throw new IllegalArgumentException("Predicate property " + property
                  + " takes EQUAL or NOT_EQUAL with a boolean");
         }
         Cond cond = ((Predicated) added).cond();
         return positive ? cond : cond.negate();
      }
      if ((operator == ComparisonOperator.IN || operator == ComparisonOperator.NOT_IN)
            && Values.elements(value).isEmpty()) {
         return operator == ComparisonOperator.IN ? Cond.FALSE : Cond.TRUE;
      }
      return Cond.leaf(new PropertyPredicate(property, operator, value, predicate.isIgnoreCase()));
   }

   private static Object invoke(Object target, Method method, Object... args) {
      try {
         return method.invoke(target, args);
      } catch (InvocationTargetException e) {
         if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
         }
         throw new IllegalStateException(method + " failed", e.getCause());
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Values of properties of a list of objects, by property (columns in the order of the keys).
    */
   private final class Table {
      final List<Object> keys = new ArrayList<Object>();
      final Map<String, List<Object>> columns = new HashMap<String, List<Object>>();

      Table(List<String> properties, List<ResourceItem> items) {
         for (String property : properties) {
            columns.put(property, new ArrayList<Object>());
         }
         for (ResourceItem item : items) {
            keys.add(item.getKey());
            for (int i = 0; i < properties.size(); i++) {
               columns.get(properties.get(i)).add(item.getPropertyValues().get(i));
            }
         }
      }

      /** Computes the added properties not in the table yet. */
      void add(String model, List<String> properties) {
         for (String property : properties) {
            if (!columns.containsKey(property)) {
               columns.put(property, _added.get(property).compute(model, keys));
            }
         }
      }

      Table rows(List<Integer> rows) {
         Table table = new Table(Collections.<String>emptyList(), Collections.<ResourceItem>emptyList());
         for (Map.Entry<String, List<Object>> column : columns.entrySet()) {
            List<Object> values = new ArrayList<Object>();
            for (int row : rows) {
               values.add(column.getValue().get(row));
            }
            table.columns.put(column.getKey(), values);
         }
         for (int row : rows) {
            table.keys.add(keys.get(row));
         }
         return table;
      }
   }

   /** A property the registered beans and models add; computes its values for objects. */
   private abstract static class Added {
      abstract List<Object> compute(String model, List<Object> keys);
   }

   /** A {@link PropertyProvider} method. */
   private static final class Provided extends Added {
      private final Object _bean;
      private final Method _method;

      Provided(Object bean, Method method) {
         _bean = bean;
         _method = method;
      }

      @Override
      List<Object> compute(String model, List<Object> keys) {
         Class<?> parameter = _method.getParameterTypes()[0];
         List<Object> values = new ArrayList<Object>();
         if (Collection.class.isAssignableFrom(parameter)) {
            Object result = keys.isEmpty() ? null : invoke(_bean, _method, new ArrayList<Object>(keys));
            values.addAll(result == null
                  ? Collections.nCopies(keys.size(), null) : Values.elements(result));
            if (values.size() != keys.size()) {
               throw new IllegalStateException(_method + " gave " + values.size() + " values for "
                     + keys.size() + " objects");
            }
         } else {
            for (Object key : keys) {
               values.add(parameter.isInstance(key) ? invoke(_bean, _method, key) : null);
            }
         }
         return values;
      }
   }

   /** A {@link DerivedProperty} method. */
   private final class Derived extends Added {
      private final String _name;
      private final Object _bean;
      private final Method _method;
      private final List<String> _sources = new ArrayList<String>();

      Derived(String name, Object bean, Method method) {
         _name = name;
         _bean = bean;
         _method = method;
         for (java.lang.annotation.Annotation[] annotations : method.getParameterAnnotations()) {
            for (java.lang.annotation.Annotation annotation : annotations) {
               if (annotation instanceof SourceProperty) {
                  _sources.add(((SourceProperty) annotation).value());
               }
            }
         }
         if (_sources.size() != method.getParameterCount()) {
            throw new IllegalArgumentException("Every parameter of " + method
                  + " needs a @SourceProperty");
         }
      }

      @Override
      List<Object> compute(String model, List<Object> keys) {
         String sourceModel = modelOf(_name);
         List<String> sources = new ArrayList<String>();
         for (String source : _sources) {
            sources.add(qualify(sourceModel, source));
         }
         List<List<Object>> columns = columns(sourceModel, keys, sources, _name);
         Class<?>[] types = _method.getParameterTypes();
         List<Object> values = new ArrayList<Object>();
         for (int row = 0; row < keys.size(); row++) {
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
               args[i] = Values.convert(columns.get(i).get(row), types[i]);
               if (args[i] == null) {
                  args[i] = Values.defaultValue(types[i]);
               }
            }
            values.add(invoke(_bean, _method, args));
         }
         return values;
      }
   }

   /** A {@link PredicateProperty} method; selected, it is whether the object matches. */
   private final class Predicated extends Added {
      private final String _name;
      private final Method _method;

      Predicated(String name, Method method) {
         _name = name;
         _method = method;
      }

      Cond cond() {
         String model = modelOf(_name);
         Object filter = invoke(null, _method);
         return filter instanceof Filter
               ? toCond(model, (Filter) filter) : toCond(model, (PropertyPredicate) filter);
      }

      @Override
      List<Object> compute(String model, List<Object> keys) {
         Cond cond = cond();
         Set<String> properties = new LinkedHashSet<String>();
         cond.collectProperties(properties);
         Table table = new Table(Collections.<String>emptyList(), Collections.<ResourceItem>emptyList());
         table.keys.addAll(keys);
         List<String> names = new ArrayList<String>(properties);
         List<List<Object>> columns = columns(modelOf(_name), keys, names, null);
         for (int i = 0; i < names.size(); i++) {
            table.columns.put(names.get(i), columns.get(i));
         }
         List<Object> values = new ArrayList<Object>();
         for (int row = 0; row < keys.size(); row++) {
            values.add(cond.matches(table, row));
         }
         return values;
      }
   }

   /** A field of a {@link QueryModel} class. */
   private final class ModelField extends Added {
      private final String _name;
      private final String[] _relationships;
      private final String _property;
      private final Class<?> _type;

      ModelField(String name, String[] relationships, String property, Class<?> type) {
         _name = name;
         _relationships = relationships;
         _property = property;
         _type = type;
      }

      @Override
      List<Object> compute(String model, List<Object> keys) {
         String targetModel = modelOf(_property) == null ? model : modelOf(_property);
         if (_relationships.length == 0) {
            return columns(targetModel, keys,
                  Collections.singletonList(qualify(targetModel, _property)), _name).get(0);
         }
         List<List<Object>> related = follow(model, _relationships, keys);
         List<Object> targets = distinct(related);
         List<Object> targetValues = values(targetModel, targets, _property);
         Map<Object, Object> valueByTarget = new HashMap<Object, Object>();
         for (int i = 0; i < targets.size(); i++) {
            valueByTarget.put(targets.get(i), targetValues.get(i));
         }
         boolean many = _type.isArray() || Collection.class.isAssignableFrom(_type);
         List<Object> values = new ArrayList<Object>();
         for (List<Object> objects : related) {
            List<Object> found = new ArrayList<Object>();
            for (Object object : objects) {
               if (valueByTarget.get(object) != null) {
                  found.add(valueByTarget.get(object));
               }
            }
            values.add(many ? Values.convert(found, _type) : found.isEmpty() ? null : found.get(0));
         }
         return values;
      }
   }

   /**
    * A condition on objects: a predicate (possibly negated, for LIKE), an AND or OR of conditions,
    * or always true or false.
    */
   private static final class Cond {
      static final Cond TRUE = new Cond(null, false, LogicalOperator.AND, Collections.<Cond>emptyList());
      static final Cond FALSE = new Cond(null, false, LogicalOperator.OR, Collections.<Cond>emptyList());

      final PropertyPredicate predicate;
      final boolean not;
      final LogicalOperator operator;
      final List<Cond> children;

      private Cond(PropertyPredicate predicate, boolean not, LogicalOperator operator,
            List<Cond> children) {
         this.predicate = predicate;
         this.not = not;
         this.operator = operator;
         this.children = children;
      }

      static Cond leaf(PropertyPredicate predicate) {
         return new Cond(predicate, false, null, Collections.<Cond>emptyList());
      }

      /** An AND or OR, without the children that do not change it. */
      static Cond node(LogicalOperator operator, List<Cond> children) {
         Cond neutral = operator == LogicalOperator.AND ? TRUE : FALSE;
         Cond absorbing = operator == LogicalOperator.AND ? FALSE : TRUE;
         List<Cond> kept = new ArrayList<Cond>();
         for (Cond child : children) {
            if (child == absorbing) {
               return absorbing;
            }
            if (child != neutral) {
               kept.add(child);
            }
         }
         if (kept.isEmpty()) {
            return neutral;
         }
         return kept.size() == 1 ? kept.get(0) : new Cond(null, false, operator, kept);
      }

      Cond negate() {
         if (this == TRUE || this == FALSE) {
            return this == TRUE ? FALSE : TRUE;
         }
         if (predicate == null) {
            List<Cond> negated = new ArrayList<Cond>();
            for (Cond child : children) {
               negated.add(child.negate());
            }
            return node(operator == LogicalOperator.AND ? LogicalOperator.OR : LogicalOperator.AND,
                  negated);
         }
         ComparisonOperator opposite;
         switch (predicate.getOperator()) {
         case EQUAL:
            opposite = ComparisonOperator.NOT_EQUAL;
            break;
         case NOT_EQUAL:
            opposite = ComparisonOperator.EQUAL;
            break;
         case IN:
            opposite = ComparisonOperator.NOT_IN;
            break;
         case NOT_IN:
            opposite = ComparisonOperator.IN;
            break;
         default:
            return new Cond(predicate, !not, null, children);
         }
         return leaf(new PropertyPredicate(predicate.getProperty(), opposite,
               predicate.getComparableValue(), predicate.isIgnoreCase()));
      }

      void collectProperties(Set<String> properties) {
         if (predicate != null) {
            properties.add(predicate.getProperty());
         }
         for (Cond child : children) {
            child.collectProperties(properties);
         }
      }

      boolean matches(Table table, int row) {
         if (predicate != null) {
            return not != Values.matches(table.columns.get(predicate.getProperty()).get(row), predicate);
         }
         for (Cond child : children) {
            if (child.matches(table, row) == (operator == LogicalOperator.OR)) {
               return operator == LogicalOperator.OR;
            }
         }
         return operator == LogicalOperator.AND;
      }

      Filter toFilter() {
         List<PropertyPredicate> predicates = new ArrayList<PropertyPredicate>();
         if (predicate != null) {
            predicates.add(predicate);
         }
         for (Cond child : children) {
            predicates.add(child.predicate);
         }
         return new Filter(predicates, operator == null ? LogicalOperator.AND : operator);
      }
   }
}

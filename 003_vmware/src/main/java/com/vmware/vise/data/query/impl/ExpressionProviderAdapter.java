package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;
import com.vmware.vise.data.query.provider.annotation.TypeExpression;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.data.query.util.PropertyConstraintCompUtil;
import com.vmware.vise.util.ObjectUtil;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Honours the expressions of the {@link ExpressionProvider} beans in the data service. A
 * {@link TypeExpression} makes a virtual type of the objects its constraint selects; a
 * {@link SourceRelationshipExpression} defines the relation (and the property of that name) of
 * a source object as the objects its constraint selects; a {@link PropertyExpression} defines a
 * property of an object as the target property of the objects its constraint selects (their
 * references for {@code @resourceId}) or, without target property, as whether it selects any.
 * In an expression the {@link ContextConstraint} stands for the object; a property expression
 * without it selects among the object itself.
 * <p>
 * Before the adapters are asked, the constraint of each query is rewritten: a constraint on a
 * virtual type becomes the same constraint on each type of its expression; a relation that an
 * expression of the related objects' type defines, followed from them, becomes the expression on
 * them; a constraint on a property that reads a property of the object itself constrains that
 * property, and one on another property expression's property (or a relation expression's)
 * selects the objects of the type whose value matches. A type alone beside other constraints of
 * an AND (the parts' "only objects of type Network remain") keeps the objects of that type
 * itself, not of its sub-types; elsewhere it selects those too. The values of the expressions'
 * properties and relations are served as a property provider: a relation's objects, and those of
 * a property expression of {@code @resourceId}, as an array (one object where the relation follows
 * a property of the object that holds one reference), a property's value as one value (an array
 * when its constraint selects several objects). The start creates
 * one over the data service and registers every expression provider bean with it.
 * A property expression of objects is a relation too: followed from them, it becomes the
 * expression on them (those it selects), or the relation of the property it reads.
 */
public class ExpressionProviderAdapter
      implements PropertyProviderAdapter, Transformer<Constraint, Constraint> {
   private static final String RESOURCE_ID = "@resourceId";

   private final DataServiceExtensionRegistryInternal _registry;
   private final DataService _dataService;
   /** The constraints of the virtual types. */
   private final Map<String, Constraint> _types = new ConcurrentHashMap<String, Constraint>();
   /** The property expressions, by type and property. */
   private final Map<String, Map<String, Expression>> _properties =
         new ConcurrentHashMap<String, Map<String, Expression>>();
   /** The relation expressions, by source type and relation. */
   private final Map<String, Map<String, Expression>> _relations =
         new ConcurrentHashMap<String, Map<String, Expression>>();

   public ExpressionProviderAdapter(DataServiceExtensionRegistryInternal registry,
         DataService dataService) {
      _registry = registry;
      _dataService = dataService;
      registry.registerConstraintTransformer(this);
   }

   /**
    * Registers the expressions of the provider's annotated methods.
    */
   public synchronized void register(ExpressionProvider provider) {
      for (Method method : provider.getClass().getMethods()) {
         TypeExpression type = method.getAnnotation(TypeExpression.class);
         PropertyExpression property = method.getAnnotation(PropertyExpression.class);
         SourceRelationshipExpression relation =
               method.getAnnotation(SourceRelationshipExpression.class);
         if (type == null && property == null && relation == null) {
            continue;
         }
         Constraint constraint;
         try {
            constraint = (Constraint) method.invoke(provider);
         } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("The expression " + method + " failed", e);
         }
         if (type != null) {
            _types.put(type.type(), constraint);
         }
         if (property != null) {
            expressions(_properties, property.type()).put(property.property(),
                  new Expression(constraint, property.targetProperty(), false));
         }
         if (relation != null) {
            expressions(_relations, relation.sourceType()).put(relation.property(),
                  new Expression(constraint, "", true));
         }
      }
      for (String type : _types.keySet()) {
         _registry.registerVirtualType(type, objectTypes(type, new HashSet<String>()));
      }
      Map<String, Set<String>> namesByType = new LinkedHashMap<String, Set<String>>();
      addNames(_properties, namesByType);
      addNames(_relations, namesByType);
      if (!namesByType.isEmpty()) {
         List<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
         for (Map.Entry<String, Set<String>> e : namesByType.entrySet()) {
            TypeInfo typeInfo = new TypeInfo();
            typeInfo.type = e.getKey();
            typeInfo.properties = e.getValue().toArray(new String[0]);
            typeInfos.add(typeInfo);
         }
         _registry.reRegisterDataAdapter(this, typeInfos.toArray(new TypeInfo[0]));
      }
   }

   // ------------------------------------------------------------------ the values

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Map<Object, List<PropertyValue>> valuesByObject =
            new LinkedHashMap<Object, List<PropertyValue>>();
      for (PropertySpec spec : propertyRequest.properties) {
         for (Object object : propertyRequest.objects) {
            String type = QueryUtil.getReferenceType(object);
            if (spec.propertyNames == null || (spec.type != null && !spec.type.equals(type))) {
               continue;
            }
            for (String name : spec.propertyNames) {
               Expression expression = expression(type, name);
               if (expression == null) {
                  continue;
               }
               PropertyValue value = new PropertyValue();
               value.resourceObject = object;
               value.propertyName = name;
               value.value = value(object, expression);
               valuesByObject.computeIfAbsent(object, o -> new ArrayList<PropertyValue>())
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

   /**
    * @return the value of the expression's property for the object
    */
   private Object value(Object object, Expression expression) {
      if (expression.readsObject()) {
         List<Object> values = select(identity(object), expression.targetProperty);
         return values.isEmpty() ? null : values.get(0);
      }
      Constraint selected = substitute(expression.constraint, identity(object));
      if (!expression.relation && expression.targetProperty.isEmpty()) {
         if (selected == expression.constraint) {
            selected = and(identity(object), expression.constraint);
         }
         return !select(selected, null).isEmpty();
      }
      String target = expression.relation || RESOURCE_ID.equals(expression.targetProperty)
            ? null : expression.targetProperty;
      List<Object> values = select(selected, target);
      if (target == null && !followsOneReference(object, expression) || values.size() > 1) {
         return array(values);
      }
      return values.isEmpty() ? null : values.get(0);
   }

   /**
    * @return whether the relation expression follows a property of the object itself that holds
    *       one reference (e.g. a virtual machine's runtime.host), whose object is one value; for
    *       the objects of a property expression, also through the one object another such
    *       constraint selects (a host's parent, then its resourcePool), or in an AND with others
    */
   private boolean followsOneReference(Object object, Expression expression) {
      return followsOneReference(object, expression.constraint, !expression.relation);
   }

   private boolean followsOneReference(Object object, Constraint constraint, boolean composed) {
      if (composed && constraint instanceof CompositeConstraint
            && ((CompositeConstraint) constraint).conjoiner == Conjoiner.AND
            && ((CompositeConstraint) constraint).nestedConstraints != null) {
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            if (followsOneReference(object, nested, true)) {
               return true;
            }
         }
         return false;
      }
      if (!(constraint instanceof RelationalConstraint)) {
         return false;
      }
      RelationalConstraint relational = (RelationalConstraint) constraint;
      Object from = object;
      if (!(relational.constraintOnRelatedObject instanceof ContextConstraint)) {
         List<Object> related = composed
               && followsOneReference(object, relational.constraintOnRelatedObject, true)
               ? select(substitute(relational.constraintOnRelatedObject, identity(object)), null)
               : Collections.emptyList();
         if (related.size() != 1) {
            return false;
         }
         from = related.get(0);
      }
      if (!Boolean.TRUE.equals(relational.hasInverseRelation)
            || expression(QueryUtil.getReferenceType(from), relational.relation) != null) {
         return false;
      }
      List<Object> references = select(identity(from), relational.relation);
      return references.size() == 1 && !references.get(0).getClass().isArray();
   }

   /**
    * @param property null for the objects themselves
    * @return the objects the constraint selects, or the values of their property they have
    */
   private List<Object> select(Constraint constraint, String property) {
      QuerySpec query = QueryUtil.buildQuerySpec(constraint,
            property == null ? new String[0] : new String[] { property });
      ResultSet result;
      try {
         result = QueryUtil.getData(_dataService, query);
      } catch (Exception e) {
         throw new IllegalStateException("The expression's query failed", e);
      }
      if (result.error != null) {
         throw new IllegalStateException("The expression's query failed", result.error);
      }
      List<Object> values = new ArrayList<Object>();
      for (ResultItem item : result.items != null ? result.items : new ResultItem[0]) {
         if (property == null) {
            values.add(item.resourceObject);
            continue;
         }
         if (item.properties == null) {
            continue;
         }
         for (PropertyValue value : item.properties) {
            if (property.equals(value.propertyName) && value.value != null) {
               values.add(value.value);
            }
         }
      }
      return values;
   }

   /** @return an array of the values, of their common class; null for none */
   private static Object array(List<Object> values) {
      if (values.isEmpty()) {
         return null;
      }
      Class<?> type = values.get(0).getClass();
      for (Object value : values) {
         if (value.getClass() != type) {
            type = Object.class;
         }
      }
      Object array = Array.newInstance(type, values.size());
      for (int i = 0; i < values.size(); i++) {
         Array.set(array, i, values.get(i));
      }
      return array;
   }

   // ------------------------------------------------------------------ the constraints

   @Override
   public Result<Constraint> transform(Constraint constraint) {
      Constraint rewritten = exactTypes(rewrite(constraint, Collections.<String>emptySet()));
      return new Result<Constraint>(rewritten, rewritten != constraint);
   }

   /**
    * @param expanding the relations whose expression is being expanded (inside it, the relation
    *       is the stored one)
    * @return the constraint without expressions, or the constraint itself when it has none
    */
   private Constraint rewrite(Constraint constraint, Set<String> expanding) {
      if (constraint == null || constraint instanceof ContextConstraint) {
         return constraint;
      }
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;
         if (composite.nestedConstraints == null) {
            return constraint;
         }
         Constraint[] nested = new Constraint[composite.nestedConstraints.length];
         boolean changed = false;
         for (int i = 0; i < nested.length; i++) {
            nested[i] = rewrite(composite.nestedConstraints[i], expanding);
            changed |= nested[i] != composite.nestedConstraints[i];
         }
         if (!changed) {
            return constraint;
         }
         CompositeConstraint copy = composite.clone();
         copy.nestedConstraints = nested;
         return copy;
      }
      if (constraint.targetType != null && _types.containsKey(constraint.targetType)) {
         if (constraint instanceof ObjectIdentityConstraint) {
            // the object's own type is what counts
            Constraint copy = constraint.clone();
            copy.targetType = null;
            return copy;
         }
         return rewrite(distribute(_types.get(constraint.targetType), constraint), expanding);
      }
      if (constraint instanceof RelationalConstraint) {
         return rewriteRelation((RelationalConstraint) constraint, expanding);
      }
      if (constraint instanceof PropertyConstraint) {
         return rewriteProperty((PropertyConstraint) constraint);
      }
      return constraint;
   }

   private Constraint rewriteRelation(RelationalConstraint constraint, Set<String> expanding) {
      Constraint related = rewrite(constraint.constraintOnRelatedObject, expanding);
      boolean expandable = Boolean.TRUE.equals(constraint.hasInverseRelation)
            && !expanding.contains(constraint.relation);
      String relatedType = typeOf(constraint.constraintOnRelatedObject);
      Expression relation = expandable
            ? lookUp(_relations, relatedType, constraint.relation) : null;
      Expression property = expandable && relation == null
            ? lookUp(_properties, relatedType, constraint.relation) : null;
      if (property != null && property.readsObject()) {
         // a property expression that reads a property of the object: the relation follows it
         RelationalConstraint copy = constraint.clone();
         copy.relation = property.targetProperty;
         copy.constraintOnRelatedObject = related;
         return copy;
      }
      if (property != null && RESOURCE_ID.equals(property.targetProperty)) {
         // a property expression whose value is the objects it selects is their relation
         relation = property;
      }
      if (relation != null) {
         Set<String> inner = new HashSet<String>(expanding);
         inner.add(constraint.relation);
         return substitute(rewrite(restrict(relation.constraint, constraint.targetType), inner),
               related);
      }
      if (related == constraint.constraintOnRelatedObject) {
         return constraint;
      }
      RelationalConstraint copy = constraint.clone();
      copy.constraintOnRelatedObject = related;
      return copy;
   }

   private Constraint rewriteProperty(PropertyConstraint constraint) {
      Expression expression = lookUp(_properties, constraint.targetType, constraint.propertyName);
      if (expression == null) {
         // a relation's property: its objects
         expression = lookUp(_relations, constraint.targetType, constraint.propertyName);
      }
      if (expression == null) {
         return constraint;
      }
      if (expression.readsObject()) {
         PropertyConstraint copy = constraint.clone();
         copy.propertyName = expression.targetProperty;
         return copy;
      }
      Constraint ofType = new Constraint();
      ofType.targetType = constraint.targetType;
      List<Constraint> matching = new ArrayList<Constraint>();
      for (Object object : select(ofType, null)) {
         if (matches(value(object, expression), constraint.comparator,
               constraint.comparableValue)) {
            matching.add(identity(object));
         }
      }
      CompositeConstraint objects = new CompositeConstraint();
      objects.targetType = constraint.targetType;
      objects.conjoiner = Conjoiner.OR;
      objects.nestedConstraints = matching.toArray(new Constraint[0]);
      return objects;
   }

   /**
    * @return the constraint with each AND that holds a type alone beside other constraints keeping
    *       the objects of that type itself, not of its sub-types; the constraint itself when none
    */
   private Constraint exactTypes(Constraint constraint) {
      if (!(constraint instanceof CompositeConstraint)
            || ((CompositeConstraint) constraint).nestedConstraints == null) {
         return constraint;
      }
      CompositeConstraint composite = (CompositeConstraint) constraint;
      Constraint[] nested = new Constraint[composite.nestedConstraints.length];
      boolean changed = false;
      List<String> types = new ArrayList<String>();
      for (int i = 0; i < nested.length; i++) {
         nested[i] = exactTypes(composite.nestedConstraints[i]);
         if (composite.conjoiner == Conjoiner.AND && nested.length > 1
               && nested[i] != null && nested[i].getClass() == Constraint.class) {
            types.add(localName(nested[i].targetType));
            // alone in an OR, the type keeps its sub-types, as elsewhere
            nested[i] = QueryUtil.createCompositeConstraint(new Constraint[] { nested[i] },
                  Conjoiner.OR);
         }
         changed |= nested[i] != composite.nestedConstraints[i];
      }
      if (!changed) {
         return constraint;
      }
      CompositeConstraint copy = composite.clone();
      copy.nestedConstraints = nested;
      return types.isEmpty() ? copy : exactly(copy, types);
   }

   /**
    * @return the AND's objects that are of the types themselves, not of their sub-types: the AND
    *       as it is where it selects no others, else less those others
    */
   private Constraint exactly(CompositeConstraint and, List<String> types) {
      List<Constraint> others = new ArrayList<Constraint>();
      for (Object object : select(and, null)) {
         String type = localName(QueryUtil.getReferenceType(object));
         if (!types.stream().allMatch(type::equals)) {
            others.add(identity(object));
         }
      }
      if (others.isEmpty()) {
         return and;
      }
      CompositeConstraint except = new CompositeConstraint();
      except.targetType = and.targetType;
      except.conjoiner = Conjoiner.EXCEPT;
      except.nestedConstraints = new Constraint[] { and,
            QueryUtil.combineIntoSingleConstraint(others.toArray(new Constraint[0]), Conjoiner.OR) };
      return except;
   }

   /** @return the type without its namespace ("vsphere:Task" is "Task") */
   private static String localName(String type) {
      return type == null ? null : type.substring(type.indexOf(':') + 1);
   }

   /** An array holding the value equals it; otherwise as a property constraint compares. */
   private static boolean matches(Object value, Comparator comparator, Object expected) {
      Comparator c = comparator != null ? comparator : Comparator.EQUALS;
      if ((c == Comparator.EQUALS || c == Comparator.NOT_EQUALS) && value instanceof Object[]
            && !(expected instanceof Object[])) {
         boolean holds = false;
         for (Object element : (Object[]) value) {
            holds |= ObjectUtil.objectsEqual(element, expected);
         }
         return holds == (c == Comparator.EQUALS);
      }
      return PropertyConstraintCompUtil.matchValues(value, expected, c);
   }

   /**
    * @return the constraint on each type of the virtual type's expression: the constraint's copy
    *       of that type where the expression names the type alone, else the expression's
    *       constraint and the copy
    */
   private static Constraint distribute(Constraint expression, Constraint constraint) {
      if (expression instanceof CompositeConstraint) {
         CompositeConstraint copy = ((CompositeConstraint) expression).clone();
         copy.nestedConstraints = new Constraint[copy.nestedConstraints.length];
         for (int i = 0; i < copy.nestedConstraints.length; i++) {
            copy.nestedConstraints[i] = distribute(
                  ((CompositeConstraint) expression).nestedConstraints[i], constraint);
         }
         return copy;
      }
      Constraint copy = constraint.clone();
      copy.targetType = expression.targetType;
      return expression.getClass() == Constraint.class ? copy : and(expression, copy);
   }

   /** @return the constraint on the objects of the type only */
   private static Constraint restrict(Constraint constraint, String type) {
      if (type == null || type.equals(constraint.targetType)) {
         return constraint;
      }
      if (constraint instanceof RelationalConstraint && constraint.targetType == null) {
         Constraint copy = constraint.clone();
         copy.targetType = type;
         return copy;
      }
      if (constraint instanceof CompositeConstraint
            && ((CompositeConstraint) constraint).conjoiner != Conjoiner.AND) {
         CompositeConstraint copy = ((CompositeConstraint) constraint).clone();
         copy.nestedConstraints = copy.nestedConstraints.clone();
         for (int i = 0; i < copy.nestedConstraints.length; i++) {
            if (i == 0 || copy.conjoiner == Conjoiner.OR) {
               copy.nestedConstraints[i] = restrict(copy.nestedConstraints[i], type);
            }
         }
         return copy;
      }
      // a type alone, not beside others, keeps its sub-types
      Constraint ofType = new Constraint();
      ofType.targetType = type;
      return and(constraint,
            QueryUtil.createCompositeConstraint(new Constraint[] { ofType }, Conjoiner.OR));
   }

   /** @return the constraint with the related objects in place of the context */
   private static Constraint substitute(Constraint constraint, Constraint related) {
      if (constraint instanceof ContextConstraint) {
         return related;
      }
      if (constraint instanceof CompositeConstraint
            && ((CompositeConstraint) constraint).nestedConstraints != null) {
         CompositeConstraint composite = (CompositeConstraint) constraint;
         Constraint[] nested = new Constraint[composite.nestedConstraints.length];
         boolean changed = false;
         for (int i = 0; i < nested.length; i++) {
            nested[i] = substitute(composite.nestedConstraints[i], related);
            changed |= nested[i] != composite.nestedConstraints[i];
         }
         if (!changed) {
            return constraint;
         }
         CompositeConstraint copy = composite.clone();
         copy.nestedConstraints = nested;
         return copy;
      }
      if (constraint instanceof RelationalConstraint) {
         RelationalConstraint relational = (RelationalConstraint) constraint;
         Constraint substituted = substitute(relational.constraintOnRelatedObject, related);
         if (substituted != relational.constraintOnRelatedObject) {
            RelationalConstraint copy = relational.clone();
            copy.constraintOnRelatedObject = substituted;
            return copy;
         }
      }
      return constraint;
   }

   private static Constraint and(Constraint first, Constraint second) {
      CompositeConstraint and = new CompositeConstraint();
      and.targetType = second.targetType;
      and.conjoiner = Conjoiner.AND;
      and.nestedConstraints = new Constraint[] { first, second };
      return and;
   }

   private static ObjectIdentityConstraint identity(Object object) {
      ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
      identity.target = object;
      return identity;
   }

   /** @return the type of the objects the constraint selects, null when unknown */
   private static String typeOf(Constraint constraint) {
      if (constraint instanceof ObjectIdentityConstraint) {
         return QueryUtil.getReferenceType(((ObjectIdentityConstraint) constraint).target);
      }
      if (constraint == null || constraint.targetType != null
            || !(constraint instanceof CompositeConstraint)) {
         return constraint != null ? constraint.targetType : null;
      }
      Set<String> types = new HashSet<String>();
      for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
         types.add(typeOf(nested));
      }
      return types.size() == 1 ? types.iterator().next() : null;
   }

   // ------------------------------------------------------------------ the expressions

   /** @return the property expression, else the relation expression, of the type's property */
   private Expression expression(String type, String property) {
      Expression expression = lookUp(_properties, type, property);
      return expression != null ? expression : lookUp(_relations, type, property);
   }

   /**
    * @return the expression of the type, or of a virtual type that stands for its objects; null
    *       when there is none
    */
   private Expression lookUp(Map<String, Map<String, Expression>> expressions, String type,
         String property) {
      if (type == null || property == null) {
         return null;
      }
      Map<String, Expression> ofType = expressions.get(type);
      if (ofType != null && ofType.containsKey(property)) {
         return ofType.get(property);
      }
      for (String virtualType : _types.keySet()) {
         ofType = expressions.get(virtualType);
         if (ofType != null && ofType.containsKey(property)
               && objectTypes(virtualType, new HashSet<String>()).contains(type)) {
            return ofType.get(property);
         }
      }
      return null;
   }

   /** @return the (not virtual) types the virtual type's expression names */
   private Set<String> objectTypes(String virtualType, Set<String> seen) {
      Set<String> types = new LinkedHashSet<String>();
      if (seen.add(virtualType)) {
         collectTypes(_types.get(virtualType), types, seen);
      }
      return types;
   }

   private void collectTypes(Constraint constraint, Set<String> types, Set<String> seen) {
      if (constraint instanceof CompositeConstraint) {
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            collectTypes(nested, types, seen);
         }
      } else if (constraint != null && constraint.targetType != null
            && _types.containsKey(constraint.targetType)) {
         types.addAll(objectTypes(constraint.targetType, seen));
      } else if (constraint != null && constraint.targetType != null) {
         types.add(constraint.targetType);
      }
   }

   private static void addNames(Map<String, Map<String, Expression>> expressions,
         Map<String, Set<String>> namesByType) {
      for (Map.Entry<String, Map<String, Expression>> e : expressions.entrySet()) {
         namesByType.computeIfAbsent(e.getKey(), t -> new LinkedHashSet<String>())
               .addAll(e.getValue().keySet());
      }
   }

   private static Map<String, Expression> expressions(
         Map<String, Map<String, Expression>> expressions, String type) {
      return expressions.computeIfAbsent(type, t -> new ConcurrentHashMap<String, Expression>());
   }

   /** A property or relation expression. */
   private static final class Expression {
      final Constraint constraint;
      /** Empty when none. */
      final String targetProperty;
      final boolean relation;

      Expression(Constraint constraint, String targetProperty, boolean relation) {
         this.constraint = constraint;
         this.targetProperty = targetProperty;
         this.relation = relation;
      }

      /** Whether the property is a property of the object itself. */
      boolean readsObject() {
         return !relation && constraint instanceof ContextConstraint
               && !targetProperty.isEmpty() && !RESOURCE_ID.equals(targetProperty);
      }
   }
}

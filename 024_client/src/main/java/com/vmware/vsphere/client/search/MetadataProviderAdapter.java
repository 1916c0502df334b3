package com.vmware.vsphere.client.search;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.common.PathParam;
import com.vmware.vise.data.common.UnsupportedPropertyException;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.ResultItemComparator;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.metadata.Descriptor;
import com.vmware.vise.metadata.MetadataService;
import com.vmware.vise.metadata.MetadataServiceException;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.PropertyNodeDescriptor;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.metadata.TypeNodeDescriptor;
import com.vmware.vise.metadata.util.MetadataUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.IdentityHashSet;
import com.vmware.vise.util.Predicate;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.collection.CollectionUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Implements the DataProviderAdapter API for the metadata query.
 */
final class MetadataProviderAdapter implements DataProviderAdapter,
         PropertyProviderBean {

   private static final String[] EMPTY_TYPES = new String[0];
   private static final PropertyNodeDescriptor[] EMPTY_PROPERTY_NODE_DESCRIPTORS =
            new PropertyNodeDescriptor[0];

   private static final String TYPE_DESCRIPTOR_NAME =
            TypeDescriptor.class.getSimpleName();
   private static final String PROPERTY_DESCRIPTOR_NAME =
            PropertyDescriptor.class.getSimpleName();
   private static final String RELATION_DESCRIPTOR_NAME =
            RelationshipDescriptor.class.getSimpleName();
   private static final String TYPE_NODE_DESCRIPTOR_NAME =
            TypeNodeDescriptor.class.getSimpleName();
   private static final String PROPERTY_NODE_DESCRIPTOR_NAME =
            PropertyNodeDescriptor.class.getSimpleName();

   private final MetadataService _metadataService;

   /**
    * Each retriever adapts one MetadataService lookup to the common single-type signature used by
    * getSpecificDescriptors. The service field is read at call time.
    */
   private final MetadataRetriever<TypeDescriptor> _typeRetriever =
            new MetadataRetriever<TypeDescriptor>() {
               @Override
               public TypeDescriptor[] retrieve(String type) {
                  return _metadataService.getTypeMetadata(type);
               }
            };

   private final MetadataRetriever<PropertyDescriptor> _propertyRetriever =
            new MetadataRetriever<PropertyDescriptor>() {
               @Override
               public PropertyDescriptor[] retrieve(String type) {
                  return _metadataService.getPropertyMetadata(type);
               }
            };

   private final MetadataRetriever<RelationshipDescriptor> _relationshipRetriever =
            new MetadataRetriever<RelationshipDescriptor>() {
               @Override
               public RelationshipDescriptor[] retrieve(String type) {
                  return _metadataService.getRelationshipMetadata(type, null);
               }
            };

   /**
    * Constructor with the DataServiceExtensionRegistry for registering with it.
    * 
    * @param registry
    *           The DataServiceExtensionRegistry
    */
   public MetadataProviderAdapter(DataServiceExtensionRegistry registry,
            MetadataService metadataService) {
      registry.registerDataAdapter(this, getProvidedTypes());
      _metadataService = metadataService;
   }

   @Override
   public Response getData(RequestSpec requestSpec) {
      ValidationUtil.paramsNotNull(requestSpec);
      QuerySpec[] queries = requestSpec.querySpec;
      // Index i of the response always answers query i of the request.
      ResultSet[] resultSets = new ResultSet[queries.length];
      for (int i = 0; i < queries.length; i++) {
         resultSets[i] = processQuery(queries[i]);
      }
      Response response = new Response();
      response.resultSet = resultSets;

      return response;
   }

   /**
    * This method is used to get the type information for a property e.g <br>
    * foo {@link somePath}.
    * 
    * @param propRef
    *           Reference to the type the property is look for
    * @param somePath
    *           The getter path to the property separated by dots
    * @return Containing all the information about the type
    */
   @ModelMetadata(type = "*", property = "{propertyPath*}.@typeInfo")
   public TypeDescriptor getTypeInfoForProperty(Object propRef, @PathParam("propertyPath") String somePath) {
      String typeRef = QueryUtil.getReferenceType(propRef);

      TypeDescriptor realType =  null;
      // The dot is escaped because split takes a regular expression. "foo.bar" gives ["foo",
      // "bar"], and each level is resolved against the value type of the previous one.
      String[] levels =  somePath.split("\\.");
      boolean found = false;
      for (String property : levels) {
         PropertyDescriptor[] props= _metadataService.getPropertyMetadata(typeRef);
         // Reset on every level, so the walk stops at the first segment that the current type does
         // not declare, and the method then throws UnsupportedPropertyException.
         found = false;
         for (PropertyDescriptor descr : props) {
            if (property.equals(descr.name)) {
               found = true;
               // A value type without metadata yields a placeholder descriptor that carries only
               // the name. The next level then searches the properties of that name.
               realType = getSingleTypeDescriptor(_metadataService.getTypeMetadata(descr.valueTypeName), descr.valueTypeName);
               typeRef =   realType.name;
               break;
            }
         }
         if (!found) {
            break;
         }
      }

      if (found && (realType != null)) {
         return realType;
      } else {
         throw new  UnsupportedPropertyException();
      }
   }

   /**
    * Returns the property metadata for a property e.g foo {@link somePath}<br>
    * Could be used for getting the display name for a property, which will be
    * shown by the UI.
    * 
    * @param propRef
    *           Reference to the type the property is look for
    * @param somePath
    *           The getter path to the property separated by dots
    * @return Containing all the information about the property
    */
   @ModelMetadata(type = "*", property = "{propertyPath*}.@propertyInfo")
   public PropertyDescriptor[] getPropertyInfoForProperty(Object propRef, @PathParam("propertyPath") String somePath) {
      // The type is resolved through the property path first, so an unknown path throws
      // UnsupportedPropertyException before any property lookup.
      TypeDescriptor realType = getTypeInfoForProperty(propRef, somePath);
      return _metadataService.getPropertyMetadata(realType.name);
   }

   /**
    * Used for getting information about the property tree of a property e.g foo
    * {@link somePath}<br>
    * 
    * @param propRef
    *           Reference to the type the property is look for
    * @param somePath
    *           The getter path to the property separated by dots
    * @return Containing all the information about the property
    */
   @ModelMetadata(type = "*", property = "{propertyPath*}.@info")
   public TypeNodeDescriptor getMetadataTreeForProperty(Object propRef, @PathParam("propertyPath") String somePath) {
      // Returns the full tree for the resolved value type, expanding property value types
      // recursively.
      TypeDescriptor realType = getTypeInfoForProperty(propRef, somePath);
      if (realType != null) {
         return getTypeTreeInfoForType(realType);
      } else {
         throw new UnsupportedPropertyException();
      }
   }

   /**
    * Returns the provider types
    * 
    * @return Array with the names of all types that the provider supports
    */
   private String[] getProvidedTypes() {
      // These simple names are the target types the registry routes here. getFilteredDescriptors
      // compares constraint.targetType against the same constants.
      return new String[] { TYPE_DESCRIPTOR_NAME, PROPERTY_DESCRIPTOR_NAME,
               RELATION_DESCRIPTOR_NAME, TYPE_NODE_DESCRIPTOR_NAME,
               PROPERTY_NODE_DESCRIPTOR_NAME };
   }

   /**
    * Returns the result set (filtered, sorted and paged) for the given query
    * specification
    * 
    * @param query
    *           The current query
    * @return The sorted and filtered result
    */
   private ResultSet processQuery(QuerySpec query) {

      // A query without a resource spec or constraint leaves a null entry, so result positions
      // still line up with the query array.
      if ((query == null) || (query.resourceSpec == null)
               || (query.resourceSpec.constraint == null)) {
         return null;
      }

      Collection<? extends Descriptor> descriptors =
               getFilteredDescriptors(query.resourceSpec.constraint);

      ResultSet result = null;
      result =
               buildResult(descriptors.toArray(new Descriptor[descriptors.size()]),
                        query.resourceSpec.propertySpecs);
      result.queryName = query.name;
      // Sorting precedes paging so that a page is cut from the ordered list.
      sortResult(result, query.resultSpec);
      ResultUtil.pageResult(result, query.resultSpec);

      return result;
   }

   /**
    * Returns all descriptors defined by the given constraint and type
    * 
    * @param constraint
    *           The constraint containing the target type to use for filtering
    * @return Collection containing all descriptors defined by the given
    *         constraint and type
    */
   private Collection<? extends Descriptor> getFilteredDescriptors(
            Constraint constraint) {
      // targetType must be non-null. A target type not in getProvidedTypes gives an empty result
      // instead of an error.
      String targetType = constraint.targetType;
      if (targetType.equals(TYPE_DESCRIPTOR_NAME)) {
         return getSpecificDescriptors(constraint, _typeRetriever);
      } else if (targetType.equals(PROPERTY_DESCRIPTOR_NAME)) {
         return getSpecificDescriptors(constraint, _propertyRetriever);
      } else if (targetType.equals(RELATION_DESCRIPTOR_NAME)) {
         return getSpecificDescriptors(constraint, _relationshipRetriever);
      } else if (targetType.equals(TYPE_NODE_DESCRIPTOR_NAME)) {
         // Node variants are matched against the plain descriptors first and wrapped only
         // afterwards. Constraint property names therefore refer to fields of TypeDescriptor or
         // PropertyDescriptor.
         return toTypeNodeDescriptors(getSpecificDescriptors(constraint, _typeRetriever));
      } else if (targetType.equals(PROPERTY_NODE_DESCRIPTOR_NAME)) {
         return toPropertyNodeDescriptors(getSpecificDescriptors(constraint, _propertyRetriever));
      } else {
         return Collections.emptySet();
      }
   }

   /**
    * Returns all descriptors defined by the given type and constraint
    * 
    * @param constraint
    *           The constraint to filter the descriptors
    * @param retriever
    *           The metadata retriever for the specific type
    * @return Collection with all descriptors defined by the given constraint
    *         and type
    */
   private <T extends Descriptor> Collection<T> getSpecificDescriptors(Constraint constraint,
            MetadataRetriever<T> retriever) {
      String targetType = constraint.targetType;
      String[] types = gatherFilterTypesFromConstraint(constraint);
      // Identity semantics mean one descriptor instance returned for several lookup types is kept
      // once. Distinct instances that are equal are all kept.
      IdentityHashSet allDescriptors = new IdentityHashSet();
      
      // If there aren't any filter types for the filter, use null as the filter type.
      if (ArrayUtil.isNullOrEmpty(types)) {
         // No usable lookup type was found, so every descriptor the service returns for a null
         // type is fetched and filtered afterwards.
         Collections.addAll(allDescriptors, retriever.retrieve(null));
         
         return filterByConstraint(allDescriptors, constraint, targetType);
      }

      for (String currentType : types) {
         Collections.addAll(allDescriptors, retriever.retrieve(currentType));
      }

      return filterByConstraint(allDescriptors, constraint, targetType);
   }

   /**
    * Extract all types to filter by from the given constraint
    * 
    * @param constraint
    *           The constraint specification
    * @return All types that should be filtered
    */
   private String[] gatherFilterTypesFromConstraint(Constraint constraint) {
      if (constraint == null) {
         return EMPTY_TYPES;
      }
      if (constraint instanceof PropertyConstraint) {
         PropertyConstraint propConstraint = (PropertyConstraint) constraint;
         return gatherFilterTypesFromPropertyConstraint(propConstraint);
      } else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint comConstr = (CompositeConstraint) constraint;
         // Only an OR composite contributes lookup types, as the union of its operands' types. If
         // any operand yields none, the OR composite yields none as well. An AND composite yields
         // none, so its descriptors are fetched with a null type and then filtered.
         if (!comConstr.conjoiner.equals(Conjoiner.OR)) {
            return EMPTY_TYPES;
         }
         Set<String> settingsSet = new HashSet<String>();
         for (Constraint nestedConstraint : comConstr.nestedConstraints) {
            String[] nestedTypes = gatherFilterTypesFromConstraint(nestedConstraint);
            if (nestedTypes.length == 0) {
               return EMPTY_TYPES;
            }
            Collections.addAll(settingsSet, nestedTypes);
         }
         return settingsSet.toArray(new String[settingsSet.size()]);
      }

      return EMPTY_TYPES;
   }

   /**
    * Extracts the types from a property constraint if it matches one of our
    * predefined use cases
    * 
    * @param constraint
    *           Property constraint
    * @return All types to filter by
    */
   private String[] gatherFilterTypesFromPropertyConstraint(
            PropertyConstraint constraint) {

      if (StringUtil.isNullOrEmpty(constraint.targetType)
               || StringUtil.isNullOrEmpty(constraint.propertyName)) {
         return EMPTY_TYPES;
      }

      // These are the only (targetType, propertyName) pairs that narrow the lookup: valueTypeName
      // on property descriptors, name on type descriptors and sourceType on relationship
      // descriptors. The node variants share the key of their plain counterpart.
      if (((constraint.targetType.equals(PROPERTY_DESCRIPTOR_NAME)
               || constraint.targetType.equals(PROPERTY_NODE_DESCRIPTOR_NAME))
               && constraint.propertyName.equals("valueTypeName"))
               || ((constraint.targetType.equals(TYPE_DESCRIPTOR_NAME)
               || constraint.targetType.equals(TYPE_NODE_DESCRIPTOR_NAME))
               && constraint.propertyName.equals("name")
               && Comparator.EQUALS.equals(constraint.comparator))
               || (constraint.targetType.equals(RELATION_DESCRIPTOR_NAME)
               && constraint.propertyName.equals("sourceType"))) {
         // Apart from the name case, which narrows only for EQUALS, the comparator is not
         // consulted here; the value's toString becomes the lookup key whatever the comparison
         // is. The comparator is applied later in
         // filterByPropertyConstraint. A null comparableValue throws at this point.
         return new String[] { constraint.comparableValue.toString() };
      } else {
         return EMPTY_TYPES;
      }
   }

   private Collection<TypeNodeDescriptor> toTypeNodeDescriptors(Collection<TypeDescriptor> specificDescriptors) {
      // Hash set: node descriptors that compare equal collapse into one, and order is not
      // preserved.
      Collection<TypeNodeDescriptor> typeNodeDescriptors =
               new HashSet<TypeNodeDescriptor>(specificDescriptors.size());
      for (TypeDescriptor typeDescriptor : specificDescriptors) {
         typeNodeDescriptors.add(getTypeTreeInfoForType(typeDescriptor));
      }

      return typeNodeDescriptors;
   }

   private Collection<PropertyNodeDescriptor> toPropertyNodeDescriptors(Collection<PropertyDescriptor> specificDescriptors) {
      Collection<PropertyNodeDescriptor> propertyNodeDescriptors =
               new HashSet<PropertyNodeDescriptor>(specificDescriptors.size());
      for (PropertyDescriptor typeDescriptor : specificDescriptors) {
         propertyNodeDescriptors.add(new PropertyNodeDescriptor(typeDescriptor));
      }

      return propertyNodeDescriptors;
   }

   /**
    * Returns a TypeNodeDescriptor tree for the given type
    * 
    * @param type
    *           The type for which the descriptor tree will be returned
    * @return The TypeNodeDescriptor tree for the given type
    */
   private TypeNodeDescriptor getTypeTreeInfoForType(TypeDescriptor type) {
      return getTypeTreeInfoForType(type, new HashSet<String>());
   }

   private TypeNodeDescriptor getTypeTreeInfoForType(TypeDescriptor type, Set<String> path) {

      TypeNodeDescriptor node = new TypeNodeDescriptor(type);
      // A type already on the current path is not expanded again.
      if (!path.add(type.name)) {
         node.properties = EMPTY_PROPERTY_NODE_DESCRIPTORS;
         return node;
      }

      PropertyDescriptor[] properties =
               _metadataService.getPropertyMetadata(type.name);
      // An empty property list maps to the shared empty constant instead of a new array.
      if (properties.length > 0) {
         List<PropertyNodeDescriptor> propertyList =
                  new LinkedList<PropertyNodeDescriptor>();
         for (PropertyDescriptor property : properties) {
            PropertyNodeDescriptor propertyNode =
                     new PropertyNodeDescriptor(property);
            // The value type of each property is expanded recursively. A type with no properties
            // ends the branch with the shared empty array.
            propertyNode.valueType = getTypeTreeInfoForProperty(property, path);
            propertyList.add(propertyNode);
         }
         node.properties =
                  propertyList.toArray(
                           new PropertyNodeDescriptor[propertyList.size()]);
      } else {
         node.properties = EMPTY_PROPERTY_NODE_DESCRIPTORS;
      }
      path.remove(type.name);

      return node;
   }

   /**
    * Returns a TypeNodeDescriptor tree for the given property
    * 
    * @param property
    *           The property for which the descriptor tree will be returned
    * @return The TypeNodeDescriptor tree for the given property
    */
   private TypeNodeDescriptor getTypeTreeInfoForProperty(
            PropertyDescriptor property) {
      return getTypeTreeInfoForProperty(property, new HashSet<String>());
   }

   private TypeNodeDescriptor getTypeTreeInfoForProperty(
            PropertyDescriptor property, Set<String> path) {

      if (property == null) {
         return null;
      }
      return getTypeTreeInfoForType(getSingleTypeDescriptor(
               _metadataService.getTypeMetadata(property.valueTypeName),
               property.valueTypeName), path);
   }

   /**
    * Exactly one descriptor is returned as is. None yields a new descriptor with just the name
    * set. More than one, or a null array, raises MetadataServiceException.
    */
   private TypeDescriptor getSingleTypeDescriptor(
      TypeDescriptor[] typeDescriptors, String type) {
      if (typeDescriptors != null) {
         TypeDescriptor singleType;
         if (typeDescriptors.length == 1) {
            singleType = typeDescriptors[0];
         } else if (typeDescriptors.length == 0) {
            singleType = new TypeDescriptor();
            singleType.name = type;
            singleType.name = type;   
         } else {
            throw new MetadataServiceException("Found more than one type definition " +
               "for type '" + type + "'.");
         }

         return singleType;
      }
      throw new MetadataServiceException("The lookup for type '" + type
               + "' returned null. This should never happen.");
   }

   /**
    * Returns all entities defined by the constraint.
    * @param input
    *           All original entities
    * @param constraint
    *           The current constraint object
    * @return All entities defined by the constraint
    */
   private <T extends Descriptor> Collection<T> filterByConstraint(Collection<T> input, Constraint constraint, String targetType) {
      // Nested constraints inherit the outer target type, so every constraint inside a composite
      // must name the same targetType as the top-level one, or this throws
      // UnsupportedOperationException.
      if (!constraint.targetType.equals(targetType)) {
         throw new UnsupportedOperationException(String.format("Invalid constraint targetType:%1$s", constraint.targetType));
      }

      if (constraint instanceof CompositeConstraint) {
         return filterByCompositeConstraint(input, (CompositeConstraint) constraint, targetType);
      } else  if (constraint instanceof PropertyConstraint) {
         return filterByPropertyConstraint(input, (PropertyConstraint) constraint);
      } else if (constraint.getClass().equals(Constraint.class)) {
         return input;
      } else {
         throw new UnsupportedOperationException(String.format("Unsupported constraint:%1$s", constraint.getClass().getSimpleName()));
      }
   }

   /**
    * Returns all entities defined by the composite constraint.
    * @param input
    *           All original entities
    * @param compositeConstraint From which constraint to filter
    * @return All entities defined by the composite constraint
    */
   private <T extends Descriptor> Collection<T> filterByCompositeConstraint(Collection<T> input, CompositeConstraint compositeConstraint,
                                                                 String targetType) {
      // With AND, the first operand's result becomes the running set and each later operand
      // narrows it with retainAll. For example, {a,b,c} AND {b,c,d} gives {b,c}. With no nested
      // constraints, or a conjoiner that is neither AND nor OR, the result is an empty set.
      Collection<T> temp = new HashSet<T>();
      // The first AND operand initializes the intersection
      boolean first = true;
      for (Constraint constraint : compositeConstraint.nestedConstraints) {
         if (compositeConstraint.conjoiner == Conjoiner.AND)  {
            Collection<T> subResult = filterByConstraint(input, constraint, targetType);
            if (first) {
               temp = subResult;
               first = false;
            } else {
               temp.retainAll(subResult);
            }
         } else if (compositeConstraint.conjoiner == Conjoiner.OR) {
            temp.addAll(filterByConstraint(input, constraint, targetType));
         }
      }
      return temp;
   }

   /**
    * Returns all entities defined by the property constraint.
    * @param input
    *           All original entities
    * @param propConstr From which constraint to filter
    * @return All entities defined by the property constraint
    */
   private <T extends Descriptor> Collection<T> filterByPropertyConstraint(Collection<T> input,
                                            final PropertyConstraint propConstr) {
      return CollectionUtil.filter(input, new Predicate<T>() {
         @Override
         public boolean evaluate(T arg) {
            PropertyRetriever<T> propertyRetriever = new PropertyRetriever<T>(arg);
            Object tmp = propertyRetriever.retrieve(propConstr.propertyName);
            // A missing public field or a null field value never matches, not even for NOT_EQUALS.
            if (tmp == null) {
               return false;
            }
            boolean hasFound = false;
            // EQUALS and NOT_EQUALS use equals, so the value's class must match as well, e.g.
            // Integer 1 is not equal to Long 1. CONTAINS, STARTS_WITH and ENDS_WITH compare the
            // toString of both sides. Any other comparator matches nothing.
            if (propConstr.comparator.equals(Comparator.EQUALS)) {
               hasFound = tmp.equals(propConstr.comparableValue);
            } else if (propConstr.comparator.equals(Comparator.NOT_EQUALS)) {
               hasFound = !tmp.equals(propConstr.comparableValue);
            } else if (propConstr.comparator.equals(Comparator.CONTAINS)) {
               hasFound = tmp.toString().contains(propConstr.comparableValue.toString());
            } else if (propConstr.comparator.equals(Comparator.STARTS_WITH)) {
               hasFound = tmp.toString().startsWith(propConstr.comparableValue.toString());
            } else if (propConstr.comparator.equals(Comparator.ENDS_WITH)) {
               hasFound = tmp.toString().endsWith(propConstr.comparableValue.toString());
            }

            return hasFound;
         }
      });
   }

   /**
    * Creates and returns the result set
    * 
    * @param descriptors
    *           Meta data for the availably objects
    * @param specs
    *           Specifies which property values will be included
    * @return The built result set
    */
   private ResultSet buildResult(Descriptor[] descriptors,
            PropertySpec[] specs) {
      ResultSet output = new ResultSet();
      output.items = createResultItems(descriptors, specs);
      // Counted before paging, so this is the full match count rather than the page size.
      output.totalMatchedObjectCount = descriptors.length;
      return output;
   }

   /**
    * Sorts the result set with the sorting spec
    * 
    * @param input
    *           The result set to be sorted
    * @param sortSpec
    *           The current sorting parameters
    */
   private void sortResult(ResultSet input, ResultSpec sortSpec) {
      // Sorting happens only when ordering properties are given and there are items. Otherwise the
      // retrieval order is kept, which for hash-based sets is unspecified.
      if ((sortSpec != null) && (sortSpec.order != null)
               && !ArrayUtil.isNullOrEmpty(sortSpec.order.orderingProperties)) {
         if ((input != null) && !ArrayUtil.isNullOrEmpty(input.items)) {
            Arrays.sort(input.items, new ResultItemComparator(sortSpec.order));
         }
      }
   }

   /**
    * Implementation of meta data for the available objects.
    * 
    * @param descriptors
    *           Internal meta data information
    * @param specs
    *           Specifies which property values will be included
    * @return The defined items for the query.
    */
   private ResultItem[] createResultItems(Descriptor[] descriptors,
            PropertySpec[] specs) {
      ResultItem[] result = new ResultItem[descriptors.length];
      for (int i = 0; i < descriptors.length; i++) {
         ResultItem item = new ResultItem();
         item.resourceObject = MetadataUtil.toProviderRef(descriptors[i]);
         item.properties = createProperties(descriptors[i], specs);
         result[i] = item;
      }
      return result;
   }

   /**
    * This method returns all information related to the given specs. I.e. the
    * specs contain information what metadata the client request so this method
    * returns values for exactly this data.
    * 
    * @param descr
    *           Internal meta data representation
    * @param specs
    *           Specifies which property values will be included
    * @return The requested information as PropertyValue
    */
   private PropertyValue[] createProperties(Descriptor descr, PropertySpec[] specs) {
      ArrayList<PropertyValue> result = new ArrayList<PropertyValue>();
      for (PropertySpec spec : specs) {
         for (String name : spec.propertyNames) {
            // The pseudo-property "_content" returns the whole descriptor as the value.
            if (name.equals("_content")) {
               result.add(createProperty(descr, "_content", descr));
            } else {
               // A name with no matching public field adds a null element to the returned array.
               result.add(getProperty(descr, name));
            }
         }
      }

      return result.toArray(new PropertyValue[result.size()]);
   }

   /**
    * Converts internal meta data to the client model
    * 
    * @param descr
    *           Related descriptor to the property
    * @param property
    *           Meta data for one property
    * @return Created Property value
    */
   private PropertyValue createProperty(Descriptor descr, Field property) {
      Object value = null;
      try {
         // An inaccessible field is reported with a null value instead of failing the query.
         value = property.get(descr);
      } catch (IllegalAccessException e) {
         // The value stays null
      }
      return createProperty(descr, property.getName(), value);
   }

   private PropertyValue createProperty(Descriptor descr, String name,
            Object value) {
      PropertyValue propertyValue = new PropertyValue();
      propertyValue.resourceObject = MetadataUtil.toProviderRef(descr);
      propertyValue.propertyName = name;
      propertyValue.value = value;
      return propertyValue;
   }

   /**
    * Returns the property value of a property specified by the name related to
    * the given descriptor.
    * 
    * @param descriptor
    *           Related descriptor to the property
    * @param name
    *           Name of the queried property
    * @return The actual property value.
    */
   private PropertyValue getProperty(Descriptor descriptor, String name) {
      Field tmpField = null;
      try {
         // getField finds only public fields, including inherited ones.
         tmpField = descriptor.getClass().getField(name);
      } catch (NoSuchFieldException e) {}
      return tmpField == null ? null : createProperty(descriptor, tmpField);
   }

   private interface MetadataRetriever<T extends Descriptor> {

      /**
       * A null objectType means no type narrowing, as used by getSpecificDescriptors.
       */
      T[] retrieve(String objectType);
   }

   private class PropertyRetriever<T> {

      private final T _obj;

      public PropertyRetriever(T obj) {
         // A null object is rejected up front, so retrieve can always reflect on _obj.
         if (obj == null) {
            throw new IllegalArgumentException();
         }
         _obj =  obj;
      }

      /**
       * Returns the specific meta data for the property specified by the name
       * related to the given descriptor.
       * 
       * @param name
       *           Name of the queried property
       * @return Meta data for the property
       */
      private Field getPropertyInfo(String name) {
         Field propertyInfo = null;
         try {
            propertyInfo = _obj.getClass().getField(name);
         } catch (NoSuchFieldException e) {
            propertyInfo = null;
         }
         return propertyInfo;
      }

      /**
       * Returns the property value of a property.
       *
       * @param name
       *           Name of the queried property
       * @return The actual property value.
       */
      public Object retrieve(String name) {

         // A null or empty property name throws, so a property constraint without a name fails
         // during filtering.
         if (StringUtil.isNullOrEmpty(name)) {
            throw new IllegalArgumentException();
         }
         Field propertyInfo = getPropertyInfo(name);
         if (propertyInfo == null) {
            return null;
         }
         Object value = null;
         try {
            value = propertyInfo.get(_obj);
         } catch (IllegalAccessException ex) {
            // The value stays null
         }
         return value;
      }
   }

}

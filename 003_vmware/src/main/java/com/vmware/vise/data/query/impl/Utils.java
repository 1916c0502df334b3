package com.vmware.vise.data.query.impl;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.FacetSpec;
import com.vmware.vise.data.query.FacetValue;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Miscellaneous utility methods.
 * <p>
 */
public class Utils {

   /**
    * These arrays have zero length, so one instance can be shared by all callers.
    */
   public static final QuerySpec[] EMPTY_QUERY_SPECS = new QuerySpec[0];

   public static final ResultItem[] EMPTY_RESULT_ITEMS = new ResultItem[0];

   public static final FacetInfo[] EMPTY_FACET_INFOS = new FacetInfo[0];
   
   public static final IdentifiableGenerationNumber[] 
         EMPTY_IDENTIFIABLE_GENERATIONS = new IdentifiableGenerationNumber[0];
   
   public static final PropertyValue[] EMPTY_PROPERTY_VALUES = 
         new PropertyValue[0];

   private static final Log _logger = LogFactory.getLog(Utils.class);
   
   public static final String DS_TIMEOUT_CONFIG_KEY = "dataservice.timeoutSeconds";

   public static final long DEFAULT_DS_TIMEOUT_SECONDS = 120;
   
   public static final String DS_CONNECTION_TIMEOUT_CONFIG_KEY = "dataservice.connectiontimeoutSeconds";

   public static final long DEFAULT_DS_CONNECTION_TIMEOUT_SECONDS = 20;

   public static final String RELATION_SEPARATOR = ";";

   public static final String AT_FORMATTED_SUFFIX = ".@formatted";

   private static final String RESOURCE_BUNDLE_NAME = "DataService";

   private static final String PROPERTY_ID  = "id";

   /**
    * This shared constant has public, mutable fields. Callers that need to alter the criteria
    * should call getDefaultOrderingCriteria(), which builds a new instance on each call.
    */
   public static final OrderingCriteria DEFAULT_ORDERING_CRITERIA = 
               getDefaultOrderingCriteria();
   
   /**
    * Sorts ascending on the "id" property of type "Object", the same pair that isObjectIdProperty
    * recognises.
    */
   public static OrderingCriteria getDefaultOrderingCriteria() {
      OrderingCriteria orderingCriteria = new OrderingCriteria();
      orderingCriteria.orderingProperties = new OrderingPropertySpec[1];
      orderingCriteria.orderingProperties[0] = new OrderingPropertySpec();
      orderingCriteria.orderingProperties[0].propertyNames = 
                                                new String[] { PROPERTY_ID };
      orderingCriteria.orderingProperties[0].type = "Object";
      orderingCriteria.orderingProperties[0].orderingType = SortType.ASCENDING;
      return orderingCriteria;
   }
   
   public static boolean isObjectIdProperty(String type, String property) {
      return "Object".equals(type) && 
                                              PROPERTY_ID.equals(property);
   }
   

   /**
    * Gets a string for a given key from the localization bundle
    * 
    * @param key identifier of the the string value in the localization bundle
    * @return The localized value of the string
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, Utils.class.getClassLoader());
   }

   public static String createXmlFromObject(Object obj, Class...classes)
         throws Exception {
      // The runtime class of obj is appended last so JAXB knows the concrete type even when the
      // caller passes no classes. A null obj fails here.
      Class[] contextClasses = Arrays.copyOf(classes, classes.length + 1);
      contextClasses[contextClasses.length - 1] = obj.getClass();

      JAXBContext context = JAXBContext.newInstance(contextClasses);
      
      Marshaller marshaller = context.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Wrapping in a JAXBElement with the root name "object" and an empty namespace lets classes
      // without a root element annotation be marshalled.
      marshaller.marshal(new JAXBElement(new QName("","object"), obj.getClass(), obj), out);
      return out.toString();
   }

   /**
    * Gets a string for a given key from the localization bundle and formats it with the params array
    * 
    * @param key identifier of the the string value in the localization bundle
    * @param parameters A set of arguments to format the string value with                
    * @return The localized value of the string formatted with the given parameters
    */
   public static String getLocalizedString(String key, String... parameters) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, parameters, Utils.class.getClassLoader());
   }
   
   public static Object[] getEnumeratedObjects(QuerySpec querySpec) {
      ArrayList<Object> objects = new ArrayList<Object>();
      // A spec without a resourceSpec yields an empty array. Relational constraints are not
      // followed on this path.
      if (querySpec.resourceSpec != null) {
         fillObjectsFromConstraints(querySpec.resourceSpec.constraint, objects,
               false);
      }
      return objects.toArray();
   }
   
   public static Object[] getEnumeratedObjects(RelationalConstraint rc) {
      ArrayList<Object> objects = new ArrayList<Object>();
      // The flag is true, so when rc itself is relational its related-object constraint is
      // enumerated.
      fillObjectsFromConstraints(rc, objects, true);
      return objects.toArray();
   }
   
   public static PropertySpec newPropertySpec(String typeName, 
                                              String[] properties, 
                                              ParameterSpec[] params) {
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.type = typeName;
      propertySpec.propertyNames = properties;
      propertySpec.parameters = params;

      return propertySpec;
   }
   
   public static OrderingPropertySpec newOrderingPropertySpec(
                                                          String typeName, 
                                                          String[] properties, 
                                                          ParameterSpec[] params, 
                                                          SortType sortType) {
      OrderingPropertySpec orderingPropertySpec = new OrderingPropertySpec();
      orderingPropertySpec.type = typeName;
      orderingPropertySpec.propertyNames = properties;
      orderingPropertySpec.parameters = params;
      orderingPropertySpec.orderingType = sortType;

      return orderingPropertySpec;
   }

   private static void fillObjectsFromConstraints(Constraint constraint,
                                                  ArrayList<Object> objects, 
                                                  boolean includeObjectsFromRelationalConstraints) {
      if (constraint == null) {
         return;
      }

      if (ObjectIdentityConstraint.class.isInstance(constraint)) {
         ObjectIdentityConstraint oc = (ObjectIdentityConstraint) constraint;
         // The target is added even when it is null, so callers may see null entries in the
         // result.
         objects.add(oc.target);
      } else if (CompositeConstraint.class.isInstance(constraint)) {
         CompositeConstraint cc = (CompositeConstraint) constraint;
         // Only OR-joined composites are descended. Objects under an AND or other conjoiner are
         // not enumerated, because the result would not be a plain list of alternatives.
         if (cc.conjoiner.equals(Conjoiner.OR)) {
            for (Constraint c : cc.nestedConstraints) {
               fillObjectsFromConstraints(c, objects, 
                     includeObjectsFromRelationalConstraints);
            }
         }

      } else if (RelationalConstraint.class.isInstance(constraint) 
                  && includeObjectsFromRelationalConstraints) {
         RelationalConstraint rc = (RelationalConstraint) constraint;
         fillObjectsFromConstraints(rc.constraintOnRelatedObject, objects, 
               includeObjectsFromRelationalConstraints);
      }
   }
   
   /**
    * Gets a string form of the {@link PropertyProviderBean} object wrapped in 
    * {@code propertyProvider}
    * {@link PropertyProviderAdapter} object; the fully qualified class name
    * is rendered
    * @param propertyProvider Represents a {@link PropertyProviderBean} object
    * @return A string form of the {@link PropertyProviderBean} object wrapped 
    * in
    * {@code propertyProvider}
    */
   public static String renderPropertyProvider(
                                         PropertyProviderAdapter propertyProvider) {
      assert propertyProvider != null;
      return renderPropertyProvider(propertyProvider, true);
   }

   /**
    * Gets a string form of the {@link PropertyProviderBean} object wrapped in {@code propertyProvider}
    * {@link PropertyProviderAdapter} object
    * @param propertyProvider Represents a {@link PropertyProviderBean} object
    * @param renderFullName Specifies whether a simple or fully qualified class
    * name has to be rendered
    * @return A string form of the {@link PropertyProviderBean} object wrapped in {@code propertyProvider}
    */
   public static String renderPropertyProvider(
                                             PropertyProviderAdapter propertyProvider, 
                                             boolean renderFullName) {
      assert propertyProvider != null;
      // For service adapters the wrapped bean's class is rendered rather than the adapter's. For
      // an anonymous or local class, getCanonicalName is null, so the full-name form renders
      // "null".
      if (propertyProvider instanceof ServicePropertyProviderAdapter) {
         ServicePropertyProviderAdapter serviceProvider = 
               (ServicePropertyProviderAdapter) propertyProvider;
         PropertyProviderBean providerBean = 
                                           serviceProvider.getPropertyProvider();
         return renderFullName ? providerBean.getClass().getCanonicalName() 
               : providerBean.getClass().getSimpleName();
      } else {
         return renderFullName ? propertyProvider.getClass().getCanonicalName() 
               : propertyProvider.getClass().getSimpleName();
      }
   }
 
   /**
    * Converts the {@link QuerySpec} object into its string representation.
    * @param querySpec  {@link QuerySpec} object
    * @return {@link String} representation of  {@link QuerySpec} object
    */
   public static String renderQuerySpec(QuerySpec querySpec) {
      if (querySpec == null) {
         return "\nQuerySpec: null\n";
      }

      StringBuilder output = new StringBuilder();

      // The rendered text always starts with a newline, so it begins on its own line when appended
      // to a log message.
      output.append("\n");
      writeLine(output, "QuerySpec", 0);
      // An empty name is rendered as "null", the same as a missing one.
      String queryName = (StringUtil.isNullOrEmpty(querySpec.name) ?
            "null" : querySpec.name);
      writeLine(output, "QueryName: " + queryName, 1);

      // Render ResourceSpec
      if (querySpec.resourceSpec != null) {
         writeLine(output, "ResourceSpec", 1);

         renderConstraint(output, querySpec.resourceSpec.constraint, 2);
         if (querySpec.resourceSpec.propertySpecs != null) {
            writeLine(output, 
                      String.format("PropertySpec[%1$s]", 
                            querySpec.resourceSpec.propertySpecs.length), 2);
            for (PropertySpec propSpec : querySpec.resourceSpec.propertySpecs) {
               renderPropertySpec(output, propSpec, 3);
            }
         }

      } else {
         writeLine(output, "ResourceSpec: null", 1);
      }

      // Render ResultSpec
      if (querySpec.resultSpec != null) {
         writeLine(output, "ResultSpec:", 1);
         writeLine(output, "Offset: " + querySpec.resultSpec.offset, 2);
         writeLine(output, "MaxResultCount: " + 
                                    querySpec.resultSpec.maxResultCount, 2);
         if (querySpec.resultSpec.order != null) {
            writeLine(output, "OrderingCriteria", 2);
            if (querySpec.resultSpec.order.orderingProperties != null) {
               writeLine(output, 
                     String.format("OrderPropertySpec[%1$s]", 
                           querySpec.resultSpec.order.orderingProperties.length), 
                           3);
               for (OrderingPropertySpec orderPropSpec : 
                                  querySpec.resultSpec.order.orderingProperties) {
                  writeLine(output, "ProviderType: " + orderPropSpec.type, 4);
                  writeLine(output, "Relationship: " + orderPropSpec.relation, 4);
                  writeLine(output, "SortType: " + orderPropSpec.orderingType, 4);
                  
                  writeLine(output, 
                        String.format(
                              "OrderingProperties[%1$s]", 
                              orderPropSpec.propertyNames.length), 4);
                  for (String propName : orderPropSpec.propertyNames) {
                     writeLine(output, "PropertyName: " + propName, 5);
                  }
               }
            }
         } else {
            writeLine(output, "OrderingCriteria: null", 2);
         }
         if (querySpec.resultSpec.facets != null) {
            FacetSpec[] facets = querySpec.resultSpec.facets;
            writeLine(output, String.format("Facets[%d]", facets.length), 2);
            for (FacetSpec facet : facets) {
               renderPropertySpec(output, facet.propSpec, 3);
            }
         } else {
            writeLine(output, "Facets: null", 2);
         }
      } else {
         writeLine(output, "ResultSpec: null", 1);
      }
      
      renderQueryOptions(output, querySpec.options, 1);

      return output.toString();
   }

   private static void renderPropertySpec(StringBuilder output,
                                          PropertySpec propSpec, 
                                          int indentation) {
      writeLine(output, "ProviderType: " + propSpec.type, indentation);
      writeLine(output, "Relationship: " + propSpec.relation, indentation);
      writeLine(output, 
                String.format("Properties[%1$s]", propSpec.propertyNames.length), 
                indentation);
      for (String propName : propSpec.propertyNames) {
         writeLine(output, "PropertyName: " + propName, indentation + 1);
      }
   }

   
   private static void renderQueryOptions(StringBuilder output,
                                          Map<String, Object> options,
                                          int indentation) {
      int nextIndentation = indentation + 1;
      
      if (options != null) {
         writeLine(output, "Options:", indentation);
         if (!options.isEmpty()) {
            for (Map.Entry<String, Object> entry : options.entrySet()) {
               String entryAsString = entry.toString();
               writeLine(output, entryAsString, nextIndentation);
            }
         } else {
            // An empty map prints both "Options:" and "Options: [empty]" at the same indentation.
            writeLine(output, "Options: [empty]", indentation);
         }
      } else {
         writeLine(output, "Options: null", indentation);
      }
   }


   private static void appendQuerySpec(StringBuilder sb, 
                                       QuerySpec querySpec, int index) {

      // A blank line separates consecutive queries. A negative index omits the "[n]" suffix.
      if (index > 0) {
         sb.append("\n");
      }
      sb.append("Query");
      if (index >= 0) {
         sb.append('[').append(index).append(']');
      }
      sb.append(":\n");
      String queryString = renderQuerySpec(querySpec);
      sb.append(queryString);
   }

   /**
    * Converts an array of {@link QuerySpec} objects into
    * a multi-line string representation. 
    * @param querySpecs  array of {@link QuerySpec} objects
    * @return {@link String} representation of  an array of {@link QuerySpec} objects
    */
   public static String renderQuerySpecs(QuerySpec[] querySpecs) {
      if (querySpecs == null) {
         return "<null>";
      }
      if (querySpecs.length == 0) {
         return "<empty_array>";
      }

      StringBuilder sb = new StringBuilder(1000);
      int total = querySpecs.length;
      for (int i = 0; i < total; i++) {
         appendQuerySpec(sb, querySpecs[i], i);
      }
      return sb.toString();
   }

   /**
    * Converts a collection of {@link QuerySpec} objects into
    * a multi-line string representation. 
    * @param querySpecs - collection of {@link QuerySpec} objects
    * @return {@link String} representation of  a collection of {@link QuerySpec} objects
    */
   public static String renderQuerySpecs(Collection<QuerySpec> querySpecs) {
      if (querySpecs == null) {
         return "<null>";
      }
      if (querySpecs.isEmpty()) {
         return "<empty_collection>";
      }

      StringBuilder sb = new StringBuilder(1000);
      int i = 0;
      for (QuerySpec querySpec : querySpecs) {           
         appendQuerySpec(sb, querySpec, i);
         i++;
      }
      return sb.toString();
   }

   private static void renderConstraint(StringBuilder output,
                                        Constraint constraint,
                                        int indentation) {
      if (constraint == null) {
         return;
      }

      String constraintType = constraint.getClass().getSimpleName();
      writeLine(output, 
                String.format("Constraint: %1$s", constraintType), 
                indentation);
      writeLine(output, 
                "TargetType: " + constraint.targetType, 
                indentation + 1);

      if (constraint instanceof ObjectIdentityConstraint) {
         writeLine(output, 
                   "Target: " + ((ObjectIdentityConstraint) constraint).target, 
                   indentation + 1);
      } else if (constraint instanceof PropertyConstraint) {
         PropertyConstraint pc = (PropertyConstraint) constraint;
         writeLine(output, "PropertyName: " + pc.propertyName, indentation + 1);
         writeLine(output, "Comparator: " + pc.comparator, indentation + 1);
         Object comparableValue = pc.comparableValue;
         // Prints the runtime class name in parentheses before the value. Object arrays are
         // expanded with Arrays.toString, for example "([Ljava.lang.String;) [a, b]". Primitive
         // arrays fall back to their default toString.
         writeLine(output, 
                   "ComparableValue: " + ((comparableValue != null) ? 
                         "(" + comparableValue.getClass().getName() + ") " : "") 
                   + ((comparableValue instanceof Object[]) ?
                         Arrays.toString((Object[])comparableValue) 
                         : comparableValue),
                   indentation + 1);
      } else if (constraint instanceof RelationalConstraint) {
         writeLine(output, 
                   "Relationship: " 
                      + ((RelationalConstraint) constraint).relation, 
                   indentation + 1);
         writeLine(output, 
                   "IsSourceConstrained: " + ((RelationalConstraint) constraint).hasInverseRelation, 
                   indentation + 1);
         renderConstraint(output, 
                          ((RelationalConstraint) constraint).constraintOnRelatedObject, 
                          indentation + 1);
      } else if (constraint instanceof CompositeConstraint) {
         writeLine(output, 
                   "Conjoiner: " + ((CompositeConstraint) constraint).conjoiner, 
                   indentation + 1);
         Constraint[] nestedConstraints = 
               ((CompositeConstraint) constraint).nestedConstraints;
         renderNestedConstraints(output, nestedConstraints, indentation + 1);
      }
   }


   private static final int NUMBER_OF_RENDERED_OI_CONSTRAINTS = 4;

   /**
    * Render the nested constraints.
    * Optimize and skip printing some of the nested constraints if there are
    * too many {@link ObjectIdentityConstraint}s in which case the summary will
    * be shown.
    * Printing all {@link ObjectIdentityConstraint}s is still enabled for
    * DEBUG level logging.
    */
   private static void renderNestedConstraints(StringBuilder output,
                                               Constraint[] constraints,
                                               int indentation) {
      
      if ((constraints == null) || (constraints.length == 0)) {
         return;
      }

      int numberOfNestedConstraints = constraints.length;
      // Summarising applies only when debug logging is off, there are more than 8 nested
      // constraints, and every one is an ObjectIdentityConstraint. Because the count is at least 9
      // here, indexing the first 4 entries cannot run past the end. For example, 10 constraints
      // render 4 entries and then "...(6 more)...". With debug logging on, the whole list is
      // always printed.
      if (!_logger.isDebugEnabled() && numberOfNestedConstraints > 8 
            && onlyObjectIdentityConstraints(constraints)) {
         
         // render the leading ObjectIdentityConstraints
         for (int i = 0; i < NUMBER_OF_RENDERED_OI_CONSTRAINTS; i++) {
            renderConstraint(output, constraints[i], indentation);
         }
         
         writeLine(output, 
               "..." + "(" + (numberOfNestedConstraints 
                                 - NUMBER_OF_RENDERED_OI_CONSTRAINTS) 
                             + " more)..." , 
               indentation);
         
         return;
      }
      
      // render the whole list
      for (Constraint constraint : constraints) {
         renderConstraint(output, constraint, indentation);
      }
   }

   private static boolean onlyObjectIdentityConstraints(
         Constraint[] nestedConstraints) {
      
      for (Constraint constraint : nestedConstraints) {
         // A null element also fails instanceof, so an array holding a null is never summarised.
         if (!(constraint instanceof ObjectIdentityConstraint)) {
            return false;
         }
      }
      return true;
   }

   private static void writeLine(StringBuilder output,
                                 String message,
                                 int indentation) {
      // Each indentation level adds one space.
      for (int i = 0; i < indentation; ++i) {
         output.append(INDENTATION_CHAR);
      }
      output.append(message);
      output.append(NEW_LINE);
   }

   private static final char INDENTATION_CHAR = ' ';

   private static final String NEW_LINE = "\n";
   
   private static final String GET_METHOD = "get";
   
   private static final String PROP_NAMESPACE_SEPARATOR = ":";
   
   private static final AtomicLong queryNameCounter = new AtomicLong(0L);
   
   /**
    * Gets the property name for the {@link Method} object; The
    * property name is derived from the simple name of the {@link Method} object
    * after it has been stripped to exclude 'get' from the beginning 
    * and  making the first character of the property name lower case.
    * @param method Represents a {@link Method} object
    * @return String The property name for the {@link Method} object or
    * null if the {@link Method} object is not a valid property getter
    */
   public static String getPropertyName(Method method) {
      // Only methods accepted by isPropertyGetter are converted, and that check requires at least
      // one parameter. For example, "getFooBar" becomes "FooBar" after stripping "get", then
      // "fooBar" once the first character is lowered. replaceFirst hits position 0 because that
      // character is the first occurrence of itself.
      if (!Utils.isPropertyGetter(method)) {
         return null;
      }
      String methodName = method.getName();
      String generatedPropertyName = 
         methodName.substring(GET_METHOD.length());
      String firstChar = generatedPropertyName.substring(0, 1);
      generatedPropertyName = 
         generatedPropertyName.replaceFirst(firstChar, firstChar.toLowerCase());
      return generatedPropertyName;
   }
   
   /**
    * Validates whether the {@link Method} object is a valid getter of a property
    * The simple name of the {@link Method} object must start with 'get', 
    * the modifier must be public and non static and there must be atleast one 
    * parameter
    * @param method Represents a {@link Method} object
    * @return true if {@link Method} object is a valid property getter, 
    * otherwise false
    */
   public static boolean isPropertyGetter(Method method) {

      if (method == null) {
         return false;
      }
      String methodName = method.getName();
      if (!methodName.startsWith(GET_METHOD)) {
         return false;
      }
      int modifier = method.getModifiers();
      if (Modifier.isStatic(modifier)) {
         return false;
      }
      if (!Modifier.isPublic(modifier)) {
         return false;
      }

      // A method qualifies only when it declares one or more parameters. A zero-argument "get..."
      // method returns false.
      Class<?>[] parameterTypes = method.getParameterTypes();
      if (parameterTypes.length == 0) {
         return false;
      }
            
      return true;  
   }
   
   /**
    * Generate names for the queries that don't have one.
    * @param querySpecs the query specifications array
    */
   public static void generateNamesForNamelessQueries(QuerySpec[] querySpecs) {
      if (querySpecs == null) {
         return;
      }
      
      for (QuerySpec qs : querySpecs) {
         if (StringUtil.isNullOrEmpty(qs.name)) {
            // The counter is static and atomic, so names stay unique across calls and threads, for
            // example "auto-name-1" and then "auto-name-2". The specs are renamed in place.
            qs.name = "auto-name-" + queryNameCounter.incrementAndGet();
         }
      }
   }

   /**
    * Collects the {@link QuerySpec} object names from the
    * querySpecs array into a list.
    * 
    * @param querySpecs  Array containing {@link QuerySpec} records
    *
    * @return List of ({@link String}) values of {@link QuerySpec#name}
    *
    */
   public static List<String> getQueryNames(QuerySpec[] querySpecs) {
      if (querySpecs == null || querySpecs.length == 0) {
         // The empty result is immutable. Otherwise names keep input order, and null names are
         // included.
         return Collections.emptyList();
      }
      
      List<String> names = new ArrayList<String>(querySpecs.length);
      
      for (QuerySpec qs : querySpecs) {
         names.add(qs.name);
      }
      
      return names;
   }

   /**
    * Collects the {@link QuerySpec} object names from the
    * querySpecs collection into a list.
    * 
    * @param querySpecs  Collection containing {@link QuerySpec} records
    *
    * @return List of ({@link String}) values of {@link QuerySpec#name}
    *
    */
   public static List<String> getQueryNames(Collection<QuerySpec> querySpecs) {
      if ((querySpecs == null) || (querySpecs.isEmpty())) {
         // The empty result is immutable. Otherwise names follow the collection's iteration order.
         return Collections.emptyList();
      }
      
      List<String> names = new ArrayList<String>(querySpecs.size());
      
      for (QuerySpec qs : querySpecs) {
         names.add(qs.name);
      }
      
      return names;
   }

   public static String getNamespacedProperty(String propertyName, 
                                              String propertyNamespace) {
      if (!StringUtil.isNullOrEmpty(propertyNamespace)) {
         // For example, ("name", "ns") gives "ns:name". A null or empty namespace returns the
         // property name unchanged.
         return propertyNamespace + PROP_NAMESPACE_SEPARATOR + propertyName;
      } else {
         return propertyName;
      }
   }

   /**
    * Checks whether the array of {@link PropertySpec} objects contains the
    * given type name and property name.
    * @param propertySpecs the array where the data is searched in
    * @param typeName the typeName that is searched for inside propertySpecs
    * @param propertyName the propertyName that is searched for inside propertySpecs
    * @return true if the pair {@link PropertySpec#type} and 
    * {@link PropertySpec#propertyNames} is found inside propertySpecs
    */
   public static boolean contains(PropertySpec[] propertySpecs, 
                                  String typeName, 
                                  String propertyName) {
      // Empty names are rejected as well as null ones. A null specs array simply yields false.
      if (StringUtil.isNullOrEmpty(typeName)) {
         throw new IllegalArgumentException("The typeName shouldn't be null");
      }
      if (StringUtil.isNullOrEmpty(propertyName)) {
         throw new IllegalArgumentException("The propertyName shouldn't be null");
      }
      
      if (propertySpecs == null) {
         return false;
      }

      for (PropertySpec ps : propertySpecs) {
         // Specs whose propertyNames array is null are skipped rather than matched.
         if (typeName.equals(ps.type) && ps.propertyNames != null && 
             ArrayUtil.contains(propertyName, ps.propertyNames)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Getting the substring from the original one from the beginnnig till the 
    * first occurence of the provided sub-string
    */
   public static String getStringBeforeSubStr(String str, String substr) {
      if (str == null || substr == null) {
         return str;
      } 

      int pos = str.indexOf(substr);
      // An empty substr matches at position 0, so the result is "". For example, ("a.b.c", ".")
      // gives "a". A null argument returns str unchanged.
      if (pos >= 0) {
         return str.substring(0, pos);
      } else {
         return str;
      }
   }

   /**
    * Strip the sub-string if it is there and return the rest of the string
    */
   public static String stripIfEndsWith(String str, String endStr) {
      if (str == null || endStr == null) {
         return str;
      }

      // Only one trailing occurrence is removed. For example, ("size.@formatted",
      // AT_FORMATTED_SUFFIX) gives "size", and an empty endStr leaves str unchanged.
      if (str.endsWith(endStr)) {
         return str.substring(0, str.length()- endStr.length());
      } else {
         return str;
      }
   }
      
   /**
    * Get the available target types from the provided constraint.
    * If the constraint represents ObjectIdentityConstraint, the 
    * corresponding type is resolved from the target reference. 
    * Relational constraints are not traversed; only their own target type
    * is collected.
    * 
    * @param constraint the constraint that is being analyzed
    * @return the list of target types
    */
   public static String[] getTypeNamesFromConstraint(Constraint constraint) {
      if (constraint == null) {
         return null;
      }
      
      Set<String> matchedTypes = new HashSet<String>();
      gatherTypesFromConstraint(constraint, matchedTypes, false);
      
      // Set order is unspecified, so callers must not rely on the order of the returned types. An
      // empty array means no type was found. Null is returned only for a null constraint.
      String[] result = matchedTypes.toArray(new String[0]);
      return result;
   }

   /**
    * For the provided constraint return the available target types and the target types from the
    * relation constraints.
    * If the constraint represents ObjectIdentityConstraint, the 
    * corresponding type is resolved from the target reference. 
    * Note: all the target types in a chain of RelationalConstraints are 
    * collected (relation info is ignored)
    * 
    * @param constraint the constraint that is being analyzed
    * @return the list of target types
    */
   public static String[] getAllTypeNamesFromConstraint(Constraint constraint) {
      if (constraint == null) {
         return null;
      }
      
      Set<String> matchedTypes = new HashSet<String>();
      gatherTypesFromConstraint(constraint, matchedTypes, true);

      String[] result = matchedTypes.toArray(new String[0]);
      return result;
   }
   
   /**
    * Adds the target type information from the constraint to the matchedTypes accumulator
    * @param constraint the constraint 
    * @param matchedTypes the accumulator
    * @param gatherTypeNamesFromRelations true if the constraint is to be traversed inside relations
    * false otherwise
    */
   private static void gatherTypesFromConstraint(Constraint constraint, 
                                                 Set<String> matchedTypes,
                                                 boolean gatherTypeNamesFromRelations) {
      if (constraint == null) {
         return;
      }
      
      if (constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oc = (ObjectIdentityConstraint) constraint;
         // An identity constraint with a null target contributes no type at all. Its own
         // targetType field is not consulted.
         if (oc.target != null) {
            String typeName = QueryUtil.getReferenceType(oc.target);
            if (typeName == null) {
               _logger.warn(String.format("Type cannot be resolved for %1$s", 
                                          oc.target.toString()));
               // An unresolvable target is logged and skipped, and gathering continues with the
               // other constraints. The result may therefore omit types rather than fail.
               return;
            }

            matchedTypes.add(typeName);
         }
      } else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) constraint;
         for (Constraint nestedConstraint : cc.nestedConstraints) {
            gatherTypesFromConstraint(nestedConstraint, matchedTypes, 
                  gatherTypeNamesFromRelations);
         }
      } else if (gatherTypeNamesFromRelations && 
            (constraint instanceof RelationalConstraint)) {
         RelationalConstraint rc = (RelationalConstraint) constraint;

         // Collect the relational constraint's own target type as well as
         // the types from the constraint on the related object
         if (rc.targetType != null) {
            matchedTypes.add(rc.targetType);
         }
         gatherTypesFromConstraint(rc.constraintOnRelatedObject, matchedTypes, 
               gatherTypeNamesFromRelations);
      } else {
         if (constraint.targetType != null) {
            matchedTypes.add(constraint.targetType);
         }
      }
   }

   /**
    * Evaluates whether the query constraint targets objects of a non explicit type.
    * A non explicit type is a type that hasn't been registered to the metadata kit.
    * The method retrieves all target type names for the query's constraint
    * and checks each type using the metadata registry service.
    * 
    * @param querySpec the query to be evaluated
    * @param metadataRegistry the metadata registry service
    * @return true if any type in the constraint is determined to be non-explicit
    * false otherwise
    */
   public static boolean containsNonExplicitType(QuerySpec querySpec, 
                                         MetadataServiceRegistryInternal metadataRegistry) {

      if (querySpec == null) {
         throw new IllegalArgumentException("The querySpec argument shouldn't be null");
      }
      if (metadataRegistry == null) {
         throw new IllegalArgumentException("The metadataRegistry argument shouldn't be null");
      }
      if (querySpec.resourceSpec == null) {
         throw new IllegalArgumentException("The query doesn't have a resourceSpec");
      }
      
      Constraint constraint = querySpec.resourceSpec.constraint;
      if (constraint == null) {
         throw new IllegalArgumentException("The query doesn't have a constraint");
      }

      // Relations are not traversed here. A RelationalConstraint contributes only its own target
      // type, not the types of the related objects.
      String[] typeNames = getTypeNamesFromConstraint(constraint);
      // An empty type set is treated as non-explicit, matching the empty-array rule in the
      // overload below.
      if (typeNames == null || typeNames.length == 0) {
         // No target types could be determined from the constraint
         return true;
      }

      boolean foundNonExplicitType = containsNonExplicitType(typeNames, 
            metadataRegistry);

      return foundNonExplicitType;
   }
   
   /**
    * Evaluates whether the list contains a non explicit type.
    * A non explicit type is a type that hasn't been registered to the metadata kit.
    * The method checks each type in the list by using the metadata registry service.
    * 
    * @param typeNames the list of types to be evaluated.
    * @param metadataRegistry the metadata registry service
    * @return true if any type in the list is determined to be non-explicit
    * false otherwise
    */
   public static boolean containsNonExplicitType(String[] typeNames, 
                                         MetadataServiceRegistryInternal metadataRegistry) {

      if (typeNames == null) {
         throw new IllegalArgumentException("The typeNames argument shouldn't be null");
      }
      if (metadataRegistry == null) {
         throw new IllegalArgumentException("The metadataRegistry argument shouldn't be null");
      }
      
      // An empty list is reported as containing a non-explicit type, not as all explicit.
      if (typeNames.length == 0) {
         return true;
      }
      
      for (String typeName : typeNames) {
         // A null type name counts as non-explicit. The loop stops at the first non-explicit type,
         // so later names are not looked up.
         if (typeName == null) {
            return true;
         }
         
         boolean isExplicit = metadataRegistry.isTypeExplicit(typeName);
         if (!isExplicit) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Evaluate whether the constraint targets objects by reference (objectId).
    * It is considered that the target will be constrained using objectId only for
    * a few cases:
    *    - {@code ObjectIdentityConstraint}
    *    - {@code CompositeConstraint} with OR-joined 
    *             {@code ObjectIdentityConstraint}s.
    *             
    * @param constraint the constraint to be evaluated.
    * @return true if the constraint specifies the targets by reference (objectId).
    * false otherwise
    */
   public static boolean isObjectConstrained(Constraint constraint) {
      // A null constraint fails instanceof and ends up returning false. Property and relational
      // constraints also return false.
      if (constraint instanceof ObjectIdentityConstraint) {
         return true;
      }

      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;
         // A composite with a null nested array counts as object constrained. An empty array also
         // returns true further down, because the loop never runs.
         if (composite.nestedConstraints == null) {
            return true;
         }
         
         // A non-OR conjoiner is rejected only when there is more than one nested constraint. A
         // single nested constraint under any conjoiner, or a null conjoiner, is treated like OR.
         if ((composite.conjoiner != null) 
               && !Conjoiner.OR.equals(composite.conjoiner) 
               && composite.nestedConstraints.length > 1) {
            return false;
         }
         
         for (Constraint subConstraint : composite.nestedConstraints) {
            // A null nested entry returns false here, because instanceof fails on null.
            if (!isObjectConstrained(subConstraint)) {
               return false;
            }
         }

         return true;
      }
      
      return false;
   }

   /**
    * A convenient method for extracting the property names from an array 
    * of {@link PropertySpec} objects.
    * The method iterates through all propertySpecs and all propertyNames from 
    * all the PropertySpecs, checks for duplicates and puts them into a {@link List}
    * @param propertySpecs a {@link PropertySpec}[] array
    */
   public static List<String> getPropertyNames(PropertySpec[] propertySpecs) {
      if (propertySpecs == null || propertySpecs.length == 0) {
         // The empty result is immutable. Non-empty input always returns a new ArrayList.
         return Collections.emptyList();
      }

      // A LinkedHashSet keeps the order of first appearance while dropping duplicates across all
      // specs. Null specs are skipped.
      LinkedHashSet<String> propNames = new LinkedHashSet<String>();
      for (PropertySpec propSpec : propertySpecs) {
         if (propSpec != null) {
            for (String propertyName : propSpec.propertyNames) {
               propNames.add(propertyName);
            }
         }
      }

      return new ArrayList<String>(propNames);
   }
   
   /**
    * Collects all the target objects refered from the {@link Constraint} tree
    * @param constraint the top level constraint whose objects are being 
    * collected.
    * @return a {@link Set} containing the object references used in the 
    * constraint.
    */
   public static Set<Object> getConstrainedObjects(Constraint constraint) {
      if (constraint == null) {
         return Collections.emptySet();
      }
      
      Set<Object> constrainedObjects = new HashSet<Object>();
      harvestConstrainedObjects(constraint, constrainedObjects);
      
      return constrainedObjects;
   }
   
   private static void harvestConstrainedObjects(Constraint constraint, 
                                            Set<Object> constrainedObjectReferences) {
      if (constraint == null) {
         return;
      }
      
      if (constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) constraint;
         // Only identity constraints and composites are harvested, and the conjoiner is ignored.
         // Relational and property constraints contribute nothing. A null target is added as a
         // null element. Equal targets collapse into one set entry.
         constrainedObjectReferences.add(oic.target);

         return;
      }
      
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;
         if (composite.nestedConstraints == null) {
            return;
         }
         
         for (Constraint subConstraint : composite.nestedConstraints) {
            harvestConstrainedObjects(subConstraint, 
                                      constrainedObjectReferences);
         }
                  
         return;
      }
   }
   
   /**
    * Collects all the target objects refered from the {@link Constraint} tree
    * @param constraint the top level constraint whose objects are being 
    * collected.
    * @return a {@link Set} containing the ObjectIdentityConstraint used 
    * in the constraint.
    */
   public static Set<ObjectIdentityConstraint> 
                              getObjectConstraints(Constraint constraint) {
      if (constraint == null) {
         return Collections.emptySet();
      }
      
      Set<ObjectIdentityConstraint> constrainedObjects = 
                                    new HashSet<ObjectIdentityConstraint>();
      harvestConstrainedObjectConstraints(constraint, constrainedObjects);
      
      return constrainedObjects;
   }
   
   private static void harvestConstrainedObjectConstraints(Constraint constraint, 
         Set<ObjectIdentityConstraint> constrainedObjectReferences) {
      if (constraint == null) {
         return;
      }
      
      if (constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) constraint;
         // Constraints are deduplicated by the constraint's own equals and hashCode. Relational
         // and property constraints are not descended.
         constrainedObjectReferences.add(oic);

         return;
      }
      
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;
         if (composite.nestedConstraints == null) {
            return;
         }
         
         for (Constraint subConstraint : composite.nestedConstraints) {
            harvestConstrainedObjectConstraints(subConstraint, 
                                      constrainedObjectReferences);
         }
                  
         return;
      }
   }
   
   /**
    * Get the object associated with given PropertyValue using hierarchy
    * <p/>
    * @param item
    * @param propValue
    * @return the object associated with given propValue 
    */
   public static Object getResourceObject(ResultItem item, 
                                          PropertyValue propValue) {
      ValidationUtil.paramsNotNull(item, propValue);
      
      // A value's own resource object takes precedence over the item's, so a single item can carry
      // values for several objects.
      Object currentRef = propValue.resourceObject;
      if (currentRef != null) {
         return currentRef;
      }
      return item.resourceObject;
   }
   
   /**
    * Collects the values from the result items from the result set and group
    * them per result object and property name
    * @param result the result set that keeps values and object association
    * @return a map containing in the top level the object reference, and 
    * in the second level a <property name -> property value> mapping
    */
   public static Map<Object, Map<String, Object>> 
                                 extractValuesByObject(ResultSet result) {
      Map<Object, Map<String, Object>> valuesByObjectRef = 
                                    new HashMap<Object, Map<String, Object>>();
      
      // check basic things
      if ((result == null) || (result.items == null)) {
         // The empty result here is an immutable map, while the normal path returns a mutable
         // HashMap. Callers must not add to the map without checking.
         return Collections.emptyMap();
      }
         
      // go through all items 
      for (ResultItem item : result.items) { 
         if (item == null || item.properties == null) {
            continue;
         }
         
         // go through all values of the current item
         for (PropertyValue propValue : item.properties) {
            if (propValue == null) {
               continue;
            }
            
            // get the object using the provider hierarchy
            Object objectRef = getResourceObject(item, propValue);
            // Values with no resource object on either the value or the item are dropped rather
            // than grouped under null.
            if (objectRef == null) {
               continue;
            }
            
            Map<String, Object> valuesByPropName = 
                                          valuesByObjectRef.get(objectRef);
            if (valuesByPropName == null) {
               valuesByPropName = new HashMap<String, Object>();
               valuesByObjectRef.put(objectRef, valuesByPropName);
            }
            
            // For a repeated object and property pair the later value wins. The warning fires only
            // when the replaced value was non-null, so an earlier null is overwritten silently.
            Object existingValue =
                  valuesByPropName.put(propValue.propertyName, propValue.value);
            if (existingValue != null) {
               _logger.warn("duplicate values for " + objectRef + "."
                     + propValue.propertyName);
            }
         }
      }
      return valuesByObjectRef;
   }

   public static long getDataServiceTimeout(ConfigurationService configService) {
      long dsTimeout = 
            PropertyUtil.getLongProperty(configService, 
                  DS_TIMEOUT_CONFIG_KEY, 
                  DEFAULT_DS_TIMEOUT_SECONDS);
      // The configured value is in seconds and is returned in milliseconds. With the default of
      // 120 the result is 120000.
      return dsTimeout * 1000;
   }
   
   /**
    * Converts a result set into a string representation.
    * @param resultSet - result set to render.
    * @return a {@link String} representation of a result set.
    */
   public static String renderResultSet(ResultSet resultSet) {
      StringBuilder sb = new StringBuilder();
      
      appendResultSet(sb, resultSet);
      
      return sb.toString();
   }
   
   /**
    * Converts an array of result sets into a string representation.
    * @param resultSets - array of result sets to render.
    * @return a {@link String} representation of an array of result sets.
    */
   public static String renderResultSets(ResultSet[] resultSets) {
      if (resultSets == null) {
         return "null";
      }
      if (resultSets.length == 0) {
         return "[]";
      }
      
      StringBuilder sb = new StringBuilder();
      // Every result set, including the last, is followed by an extra newline.
      for (ResultSet resultSet : resultSets) {
         appendResultSet(sb, resultSet);
         sb.append("\n");
      }
      
      return sb.toString();
   }
   
   public static long getDataServiceConnectionTimeout(ConfigurationService configService) {
      long dsTimeout = 
            PropertyUtil.getLongProperty(configService, 
                  DS_CONNECTION_TIMEOUT_CONFIG_KEY, 
                  DEFAULT_DS_CONNECTION_TIMEOUT_SECONDS);
      // The configured value is in seconds and is returned in milliseconds. With the default of 20
      // the result is 20000.
      return dsTimeout * 1000;
   }

   private static void appendResultSet(StringBuilder output, ResultSet resultSet) {
      if (resultSet == null) {
         writeLine(output, "ResultSet: null", 0);
         return;
      }

      writeLine(output, "ResultSet", 0);
      if (!StringUtil.isNullOrEmpty(resultSet.queryName)) {
         writeLine(output, "QueryName: " + resultSet.queryName, 1);
      }
      writeLine(output, "TotalMatchedObjectCount: " + resultSet.totalMatchedObjectCount, 1);
      if (resultSet.error != null) {
         writeLine(output, "Error: " + resultSet.error, 1);
      }

      if (resultSet.items != null) {
         writeLine(output, "Items[" + resultSet.items.length + "]", 1);
         for (ResultItem item: resultSet.items) {
            appendResultItem(output, item, 2);
         }
      } else {
         writeLine(output, "Items: null", 1);
      }
      
      // Unlike items, a null facets array prints nothing at all.
      if (resultSet.facets != null) {
         writeLine(output, "Facets[" + resultSet.facets.length + "]", 1);
         for (FacetInfo facetInfo : resultSet.facets) {
            appendFacetInfo(output, facetInfo, 2);
         }
      }

   }
   
   private static void appendFacetInfo(StringBuilder output, 
                                       FacetInfo facetInfo,
                                       int indentation) {
      writeLine(output, "FacetInfo", indentation);
      renderPropertySpec(output, facetInfo.propSpec, indentation + 1);
      if (facetInfo.facetValues != null) {
         int i = 0;
         for (FacetValue facetValue : facetInfo.facetValues) {
            // Facet values are numbered from 1 because the counter is pre-incremented.
            writeLine(output, String.format("FacetValue[%d]", ++i), 
                  indentation + 1);
            writeLine(output, "value: " + facetValue.value, indentation + 2);
            renderConstraint(output, facetValue.constraint, indentation + 2);
         }
      } else {
         writeLine(output, "facetValues[0]", indentation + 1);
      }
   }

   private static void appendResultItem(StringBuilder output, 
                                        ResultItem item, 
                                        int indentation) {
      writeLine(output, "ResultItem", indentation);
      writeLine(output, "ResourceObject: " + item.resourceObject, indentation + 1);
      // Null or empty property and generation arrays print no header at all.
      if (!ArrayUtil.isNullOrEmpty(item.properties)) {
         writeLine(output, "Properties[" + item.properties.length + "]", 
               indentation + 1);
         for (PropertyValue propertyValue: item.properties) {
            appendPropertyValue(output, propertyValue, indentation+2);
         }
      }

      if (!ArrayUtil.isNullOrEmpty(item.currentGenerations)) {
         writeLine(output, 
               "CurrentGenerations["+ item.currentGenerations.length +  "]", 
               indentation + 1);
         for (IdentifiableGenerationNumber gnum: item.currentGenerations) {
            appendGenerationNumber(output, gnum, indentation + 2);
         }
      }
   }

   private static void appendPropertyValue(StringBuilder output,
                                           PropertyValue propertyValue, 
                                           int indentation) {
      if (propertyValue == null) {
         writeLine(output, "null", indentation);
      } else {
         writeLine(output, propertyValue.toString(), indentation);
      }
   }

   private static void appendGenerationNumber(StringBuilder output,
                                              IdentifiableGenerationNumber generationNumber, 
                                              int indentation) {
      if (generationNumber == null) {
         writeLine(output, "null", indentation);
      } else {
         writeLine(output, 
               generationNumber.key + "=" + generationNumber.value, 
               indentation);
      }
   }
   
}

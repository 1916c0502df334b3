/*
 * Turns a resource-model query spec into a Hibernate Criteria query and converts the returned rows
 * back into resource items. The caller supplies a mapping keyed by resource model and then by
 * vmodl property, where each entry is a Properties bag read through keys such as hibernateName,
 * hibernateType, numberOfChildProperties, vmodlType and arguments. query() checks the requested
 * models, opens a conversation, joins the extra models and collection properties, then adds the
 * filter, an optional row count, sorting, paging and the projection before listing rows. A
 * structured property fills several adjacent columns, so the item builders walk each row with a
 * running column index and regroup those columns; for a collection property, adjacent rows with
 * the same resource id are also merged into one item. Per-model child counts are cached in
 * instance state that only synchronized methods touch; each query fills that cache first, and the
 * item builders read it afterwards.
 */
package com.vmware.vsphere.dataprovider.impl;

import com.vmware.cis.data.provider.ResourceModelTypes;
import com.vmware.cis.data.provider.ResourceModelTypes.Filter;
import com.vmware.cis.data.provider.ResourceModelTypes.PropertyPredicate;
import com.vmware.cis.data.provider.ResourceModelTypes.QuerySpec;
import com.vmware.cis.data.provider.ResourceModelTypes.SortCriterion;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.dataprovider.HibernateQueryService;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.persist.Conversation;
import com.vmware.vsphere.vcde.persist.ConversationFactoryInterface;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Required;

public class HibernateQueryServiceImpl implements HibernateQueryService {

   private static final Logger logger =
         LoggerHelper.getLogger(HibernateQueryService.class.getName());

   /**
    * Marker for the type-name pseudo property: createProjectionList projects it as a constant
    * string instead of a column, and getHibernateProperties returns its hibernateName without the
    * model prefix.
    */
   private static final String TYPE = "@type";
   /**
    * Column alias given to the constant SQL projection built for a type property.
    */
   private static final String DUMMY_PROPERTY = "dummy";
   /**
    * Supplies the Conversation that each query opens and closes; it must be injected before
    * query() runs.
    */
   private ConversationFactoryInterface cf;
   /**
    * An entry is added once per resource model name and never replaced or removed, and it is read
    * or written only inside the two synchronized methods.
    */
   private HashMap<String, Map<String, Integer>> resourceModelPropertiesInfo = new HashMap<String, Map<String, Integer>>(); // Total number of child properties per vmodl type, per resource model



   @Required
   public void setConversationFactory(ConversationFactoryInterface cf)
   {
      this.cf = cf;
   }

   /**
    * query() opens the result in try-with-resources, so each conversation obtained here is closed
    * when the query returns or throws.
    */
   private Conversation getConversation()
   {
      return this.cf.getConversation();
   }

   /**
    * Adds one projection for every Hibernate path of every requested property, in request order.
    * The item builders rely on this: they consume columns in the same order, and a structured
    * property takes one column per leaf path. For example, properties [A, B], where A expands to
    * two paths and B to one, give three columns in the order A1, A2, B.
    */
   private ProjectionList createProjectionList(List<String> properties,
         Map<String, Map<String, Properties>> fullHibernateMap)
   {
      ProjectionList projectionList = Projections.projectionList();
      Iterator<String> it = properties.iterator();
      while (it.hasNext()) {
         String property = it.next();
         List<String> hibernateProperties = getHibernateProperties(property, fullHibernateMap);
         Iterator<String> it1 = hibernateProperties.iterator();
         while (it1.hasNext()) {
            String hibernateProperty = it1.next();
            // A type property that has mapping details is selected as a SQL string literal of its
            // hibernateName, so every row carries that name as a constant; for example, a name Foo
            // becomes the SQL text 'Foo' as dummy.
            if (property.contains(TYPE) && getPropertyDetails(property, fullHibernateMap) != null) {
               String typeProperty =
                     new StringBuilder("'").append(hibernateProperty).append("' as ")
                           .append(DUMMY_PROPERTY).toString();
               projectionList.add(Projections.sqlProjection(typeProperty,
                     new String[] { DUMMY_PROPERTY }, new Type[] { new StringType() }));
               // Skips the ordinary column projection, so a type property never adds a second
               // column.
               continue;
            }
            projectionList.add(Projections.property(hibernateProperty));
         }

      }

      return projectionList;
   }

   /**
    * Returns one entry per requested property, at the same index as in the request; the entry is
    * null when the property has no mapping, and every consumer checks for that null.
    */
   private Properties[] getDetailsForAllProperties(List<String> properties,
         Map<String, Map<String, Properties>> fullHibernateMap)
   {
      List<Properties> propertyDetailsList = new ArrayList<Properties>(properties.size());
      Iterator<String> it = properties.iterator();
      while (it.hasNext()) {
         String property = it.next();
         Properties propertyDetails = getPropertyDetails(property, fullHibernateMap);
         propertyDetailsList.add(propertyDetails);
      }

      return propertyDetailsList.toArray(new Properties[properties.size()]);
   }

   /**
    * Picks the per-model map that a property belongs to. It first tries the text before the first
    * slash as a model key (a leading slash gives index 0 and is not treated as a prefix). If that
    * fails, it returns the first model map, in the outer map's iteration order, that holds the
    * whole string as a key. When nothing matches it returns an empty map, so callers can call
    * containsKey without a null check.
    */
   private Map<String, Properties> getResourceHibernateMap(String vmodlProperty,
         Map<String, Map<String, Properties>> hibernateMap)
   {
      Map<String, Properties> resourceHibernateMap = null;
      int indexOfSlash = vmodlProperty.indexOf("/");
      if (indexOfSlash > 0) {
         String vmodlClassName = vmodlProperty.substring(0, indexOfSlash);
         resourceHibernateMap = hibernateMap.get(vmodlClassName);
         if (resourceHibernateMap != null) {
            return resourceHibernateMap;
         }
      }

      Iterator<Map.Entry<String, Map<String, Properties>>> it = hibernateMap.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<String, Map<String, Properties>> entry = it.next();
         resourceHibernateMap = entry.getValue();
         if (resourceHibernateMap.containsKey(vmodlProperty)) {
            return resourceHibernateMap;
         }
      }

      return Collections.emptyMap();
   }

   /**
    * The model prefix is removed only when it names a known model, so for "Vm/VmName" with a model
    * Vm the key looked up is "VmName" in Vm's map. Returns null when the key is absent, which
    * callers treat as an unmapped property.
    */
   private Properties getPropertyDetails(String property,
         Map<String, Map<String, Properties>> fullHibernateMap)
   {
      Map<String, Properties> hibernateMap = getResourceHibernateMap(property, fullHibernateMap);
      int indexOfSlash = property.indexOf("/");
      if (indexOfSlash > 0) {
         String vmodlClassName = property.substring(0, indexOfSlash);
         if (fullHibernateMap.containsKey(vmodlClassName)) {
            property = property.substring(indexOfSlash + 1);
         }
      }
      if (hibernateMap.containsKey(property)) {
         return hibernateMap.get(property);
      }

      return null;
   }

   /**
    * Resolves a vmodl property to one or more Hibernate paths. Trace for "Vm/VmName", where Vm's
    * entry has hibernateName a.b.VmModel and VmName's entry has hibernateName name: the whole
    * string is not a key, the prefix Vm is, the model name becomes VmModel, the remainder VmName
    * is mapped, and the result is ["VmModel.name"]. A structured property with no hibernateName of
    * its own resolves to all of its leaf paths instead.
    */
   private List<String> getHibernateProperties(String vmodlProperty,
         Map<String, Map<String, Properties>> fullHibernateMap)
   {
      // This method expects vmodl properties to be in the form
      // VmodlClassWithoutModuleName/VmodlPropertyName e.g. Vm/VmName, Vm/VmMoref
      // vmodlPropertyName can be further nested e.g. Vm/VmConfig/VmConfigName...
      List<String> hibernateProperties = null;
      Map<String, Properties> hibernateMap = getResourceHibernateMap(vmodlProperty, fullHibernateMap);
      // The whole string is a key in the map: use its own hibernateName, or all of its leaf names
      // when the entry has none.
      if (hibernateMap.containsKey(vmodlProperty)) {
         String hibernateName = getHibernateProperty(vmodlProperty, hibernateMap);
         if (hibernateName == null) {
            hibernateProperties = getChildHibernateProperties(vmodlProperty, hibernateMap);
         } else {
            hibernateProperties = Collections.singletonList(hibernateName);
         }

      } else {
         int indexOfSlash = vmodlProperty.indexOf("/");
         if (indexOfSlash > 0) {
            String vmodlClassName = vmodlProperty.substring(0, indexOfSlash);
            // The map holds an entry for the model itself, and its hibernateName is the model's
            // fully qualified class name.
            if (hibernateMap.containsKey(vmodlClassName)) {
               String hibernateModelClassName = getHibernateProperty(vmodlClassName, hibernateMap);
               // A name with no dot gives lastIndexOf -1, so the substring starts at 0 and keeps
               // the whole name.
               String hibernateModelName =
                     hibernateModelClassName.substring(hibernateModelClassName.lastIndexOf(".") + 1);
               String remainder = vmodlProperty.substring(indexOfSlash + 1);
               if (hibernateMap.containsKey(remainder)) {
                  String prefix =new StringBuilder(hibernateModelName) .append(".").toString();

                  int indexOfSecondSlash = remainder.indexOf("/");
                  // When the first step of a nested remainder is a collection, the model prefix is
                  // dropped and the child's hibernateName is used as it stands.
                  if (indexOfSecondSlash > 0) {
                     String possibleCollectionProperty = remainder.substring(0, indexOfSecondSlash);
                     if (hibernateMap.containsKey(possibleCollectionProperty)
                           && "java.util.Collection".equals(hibernateMap
                                 .get(possibleCollectionProperty).getProperty("hibernateType"))) {
                        prefix = "";
                     }
                  }

                  // Cannot throw for a missing entry, because the remainder was checked with
                  // containsKey above.
                  String hibernateName = getHibernateProperty(remainder, hibernateMap);
                  if (hibernateName == null) {
                     hibernateProperties = new ArrayList<String>();
                     List<String> childProperties =
                           getChildHibernateProperties(remainder, hibernateMap);

                     // A structured collection also drops the prefix, so its leaf names are
                     // returned without the model prefix.
                     if ("java.util.Collection".equals(hibernateMap.get(remainder).getProperty(
                           "hibernateType"))) {
                        prefix = "";
                     }
                     for (String childProperty : childProperties) {
                        hibernateProperties
                           .add(new StringBuilder(prefix) .append(childProperty).toString());
                     }

                     return hibernateProperties;
                  }
                  // Returned without the prefix because createProjectionList puts this name into a
                  // string literal, not a column path.
                  if (remainder.equals(TYPE)) {
                     return Collections.singletonList(hibernateName);
                  }
                  hibernateProperties = Collections.singletonList(new StringBuilder(prefix)
                        .append(hibernateName).toString());
               } else {
                  // An unmapped remainder is appended to the model name as is; for example, Vm/foo
                  // becomes VmModel.foo.
                  hibernateProperties = Collections.singletonList(new StringBuilder(
                        hibernateModelName).append(".").append(remainder).toString());
               }
            } else {
                // The prefix is not a model in this map, so the caller's string is passed to
                // Hibernate unchanged as the path.
                hibernateProperties = Collections.singletonList(vmodlProperty);
            }
         } else {
            hibernateProperties = Collections.singletonList(vmodlProperty);
         }
      }

      return hibernateProperties;
   }

   /**
    * Throws NullPointerException when the key is absent, so callers test containsKey first. A null
    * result means the entry has no hibernateName of its own, which callers read as a structured
    * property.
    */
   private String getHibernateProperty(String property, Map<String, Properties> hibernateMap)
   {
      Properties prop = hibernateMap.get(property);
      return prop.getProperty("hibernateName");
   }

   /**
    * Collects the hibernateName of every slash-containing key that starts with the given property.
    * Keys without a hibernateName are skipped, so only leaves are returned, in the map's iteration
    * order. The size of this list is also the column count cached by
    * populateNestedPropertiesChildrenCount.
    */
   private List<String> getChildHibernateProperties(String property,
         Map<String, Properties> hibernateMap)
   {
      List<String> leafHiberateProperties = new ArrayList<String>();

      Iterator<Map.Entry<String, Properties>> it = hibernateMap.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<String, Properties> entry = it.next();

         String vmodl2Property = entry.getKey();
         if (vmodl2Property.indexOf("/") != -1 && vmodl2Property.startsWith(property, 0)) {
            String leafHibernateProperty = entry.getValue().getProperty(
                  "hibernateName");
            if(leafHibernateProperty == null)
               continue;
            leafHiberateProperties.add(leafHibernateProperty);
         }
      }
      return leafHiberateProperties;
   }

   /**
    * Used when a collection property is among the requested properties. Each row is walked as in
    * createResourceItem, but when the walk reaches the collection, the rows that follow with the
    * same resource id are merged into this item and the outer index i moves past them. For
    * example, rows [r1,a], [r1,b], [r2,c] give two items, and the first one's collection is
    * [[r1,a],[r1,b]]. The merge relies on rows with the same id being adjacent, which the extra
    * sort order from processSortCriteria helps to ensure.
    */
   private List<ResourceModelTypes.ResourceItem> createCollectionsResourceItems(
         List<Object[]> resultsetValues,
         Properties[] propertyDetails) {

      // A copy of the cached counts, taken once so that no lock is held during the row walk.
      Map<String, Integer> nestedPropertiesChildrenCount = getNestedPropertiesChildrenCount();

      List<ResourceModelTypes.ResourceItem> items = new ArrayList<>();

      if(resultsetValues == null || resultsetValues.size() == 0)
         return items;
      Object[] objects;
      for (int i = 0; i < resultsetValues.size(); i++) {
         objects = resultsetValues.get(i);
         List<DataValue> dataValues = new ArrayList<>(propertyDetails.length);

         int objectIndex = 0;

         for (int j = 0; j < propertyDetails.length; j++) {

            Object object = objects[objectIndex++];
            Properties propertyDetail = propertyDetails[j];
            // An entry with numberOfChildProperties is structured and fills several adjacent
            // columns, starting with the current one.
            if (propertyDetail != null
                  && (propertyDetail.getProperty("numberOfChildProperties") != null)) {
               int numOfChildProperties = Integer.parseInt(propertyDetail
                     .getProperty("numberOfChildProperties"));
               String vmodlType = propertyDetail.getProperty("vmodlType");
               // The cached leaf count replaces the stored child count because the projection
               // expanded the property to all of its leaves; for example, a stored 2 with 3 leaves
               // means 3 columns are read.
               if (nestedPropertiesChildrenCount.containsKey(vmodlType)) {
                  numOfChildProperties = nestedPropertiesChildrenCount.get(vmodlType);
               }
               Object[] children = new Object[numOfChildProperties];
               children[0] = object;

               for (int k = 1; k < numOfChildProperties; k++) {
                  children[k] = objects[objectIndex++];
               }

               if ("java.util.Collection".equals(propertyDetail.getProperty(
                     "hibernateType"))) {
                  List<Object[]> listOfCollectionElements = new LinkedList<Object[]>();
                  listOfCollectionElements.add(children);

                  // The column where this collection's first child sits; the same positions are
                  // read from each following row.
                  int indexOfCollections = objectIndex - numOfChildProperties;
                  URI resourceId = null;
                  // The collection's first column is taken as the resource id, and it must be a
                  // URI or null. Any other value stops the query with InternalServerError.
                  if (children[0] instanceof URI || children[0] == null) {
                     resourceId = (URI) children[0];
                  } else {
                     logger.error(
                           "Error during post-processing of query. Could not find resourceId of collection property.");
                     throw new InternalServerError();
                  }

                  // The loop never reads past the last row.
                  for (; i != resultsetValues.size() - 1; ) {
                     Object[] nextObjects = resultsetValues.get(i + 1);
                     URI nextResourceId = (URI) nextObjects[indexOfCollections];
                     // A null id never matches, so each row with a null id becomes its own item.
                     // Once rows are merged, columns after the collection are read from the last
                     // merged row, because objects now points to it.
                     if (nextResourceId != null && nextResourceId.equals(resourceId)) {
                        objects = nextObjects;
                        //Reset objectIndex and children array
                        children = new Object[numOfChildProperties];
                        objectIndex = indexOfCollections;
                        for(int k = 0; k < numOfChildProperties; k++) {
                           children[k] = objects[objectIndex++];
                        }
                        listOfCollectionElements.add(children);
                        i++;
                     } else {
                        logger.debug(
                              "Collected {0} rows grouped by resourceId {1} for current resource. Next row onwards group by resourceId {2}",
                              listOfCollectionElements.size(), resourceId, nextResourceId);
                        break;
                     }
                  }
                  // The collection value becomes a list of child arrays, one per merged row.
                  object = listOfCollectionElements;
               } else {
                  object = children;
               }
            }
            // The value is first converted to its client form and then wrapped as a DataValue; the
            // details passed may be null for unmapped properties.
            object = PropertyConverter.toClientValue(object, propertyDetails[j]);
            dataValues.add(DataValueConverter.toDataValue(object, propertyDetails[j]));
         }

         ResourceModelTypes.ResourceItem item = new ResourceModelTypes.ResourceItem();
         item.setPropertyValues(dataValues);

         items.add(item);
      }

      return items;
   }

   /**
    * Converts one row without any row merging. A null row gives an item whose property values were
    * never set. The output list has one value per entry in propertyDetails, not one per column.
    */
   private ResourceModelTypes.ResourceItem createResourceItem(Object[] objects, Properties[] propertyDetails)
   {

      Map<String, Integer> nestedPropertiesChildrenCount = getNestedPropertiesChildrenCount();

      ResourceModelTypes.ResourceItem item = new ResourceModelTypes.ResourceItem();

      if(objects == null)
         return item;

      List<DataValue> dataValues = new ArrayList<DataValue>(objects.length);

      int objectIndex = 0;

      // Iterate over query result and convert each data item to corresponding vmodl data value
      for (int i = 0; i < propertyDetails.length; i++) {

         Object object = objects[objectIndex++];
         Properties propertyDetail = propertyDetails[i];
         if (propertyDetail != null
               && (propertyDetail.getProperty("numberOfChildProperties") != null)) {
            int numOfChildProperties = Integer.parseInt(propertyDetail
                  .getProperty("numberOfChildProperties"));
            String vmodlType = propertyDetail.getProperty("vmodlType");
            // The same leaf-count override as in the collection builder, so the column index stays
            // aligned with the projection.
            if (nestedPropertiesChildrenCount.containsKey(vmodlType)) {
               numOfChildProperties = nestedPropertiesChildrenCount.get(vmodlType);
            }
            Object[] children = new Object[numOfChildProperties];
            children[0] = object;

            for (int j = 1; j < numOfChildProperties; j++) {
               children[j] = objects[objectIndex++];
            }

            object = children;
         }

         object = PropertyConverter.toClientValue(object, propertyDetails[i]);
         dataValues.add(DataValueConverter.toDataValue(object, propertyDetails[i]));
      }
      item.setPropertyValues(dataValues);

      return item;
   }

   /**
    * Handles a result where the projection has a single column and Hibernate returns each row as a
    * bare value instead of an array.
    */
   private ResourceModelTypes.ResourceItem createResourceItem(Object object, Properties propertyDetails)
   {
      List<DataValue> dataValues = new ArrayList<DataValue>(1);
      object = PropertyConverter.toClientValue(object, propertyDetails);
      dataValues.add(DataValueConverter.toDataValue(object, propertyDetails));
      ResourceModelTypes.ResourceItem item = new ResourceModelTypes.ResourceItem();
      item.setPropertyValues(dataValues);
      return item;
   }

   /**
    * Chooses a builder: when no collection property is requested, each row is converted on its
    * own; otherwise createCollectionsResourceItems merges rows. A null or empty result gives an
    * empty list.
    */
   private List<ResourceModelTypes.ResourceItem> createResourceItems(List<Object[]> values,
         Properties[] propertyDetails)
   {

      List<ResourceModelTypes.ResourceItem> items = new ArrayList<ResourceModelTypes.ResourceItem>();

      if (values == null || values.size() == 0) {
         return items;
      }

      int indexOfCollections = indexOfCollectionsInPropertyList(propertyDetails);

      if (indexOfCollections <= -1) {
         Iterator<?> it = values.iterator();
         while (it.hasNext()) {
            Object record = it.next();
            ResourceModelTypes.ResourceItem item = null;
            //If modeled objects queried and there are no multiple members,
            //objects are not array of array of length 1 e.g. ArrayList<Object[]>() where Object[].length == 1
            //Instead, the object returned directly
            if (record != null && record.getClass().isArray()) {
               // A multi-column row comes back as an Object[], and its columns are matched to
               // propertyDetails by position.
               item = createResourceItem((Object[]) record, propertyDetails);
            } else {
               // A bare value is matched to the first property only.
               item = createResourceItem(record, propertyDetails[0]);
            }
            items.add(item);
         }
         return items;
      }

      items = createCollectionsResourceItems(values, propertyDetails);

      return items;
   }

   @Override
   @SneakyThrows
   public ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec specs,
         Map<String, Map<String, Properties>> fullHibernateMap)

   {
      // Must run before any item is built, because the builders read the cache this fills.
      populateNestedPropertiesChildrenCount(fullHibernateMap);

      List<String> resourceModels = specs.getResourceModels();
      // An empty model list makes get(0) throw here.
      String firstResourceModel = resourceModels.get(0);

      // The LinkedHashSet keeps request order and drops repeated classes, so its first element
      // always belongs to the first model.
      Set<String> hibernateModelClassNames = new LinkedHashSet<String>(resourceModels.size());

      Iterator<String> resourceModelsIt = resourceModels.iterator();

      // Collect the hibernate model class names from multiple resource models requested.
      while (resourceModelsIt.hasNext()) {
         String resourceModel = resourceModelsIt.next();
         Map<String, Properties> resourceHibernateMap = fullHibernateMap.get(resourceModel);
         // A model's own entry in its map holds the model class name; a model with no map or no
         // such entry is rejected as an invalid argument.
         Properties resourceModelInfo =
               resourceHibernateMap == null ? null : resourceHibernateMap.get(resourceModel);
         String hibernateModelClassName =
               resourceModelInfo == null ? null : resourceModelInfo.getProperty("hibernateName");

         // Validate ResourceModel
         if (hibernateModelClassName == null) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_argument,
                  new Object[] { "QuerySpec.ResourceModels" });
         }

         hibernateModelClassNames.add(hibernateModelClassName);
      }

      Iterator<String> hibernateModelSetIterator = hibernateModelClassNames.iterator();

      // The first hibernate model class queried is the first resource model
      String firstModelClassName = hibernateModelSetIterator.next();
      String firstModelName =
            firstModelClassName.substring(firstModelClassName.lastIndexOf(".") + 1);
      Class<?> modelClass = null;
      try {
         // Loads the root entity class by name; if it cannot be found, the error is reported as an
         // invalid ResourceModels argument.
         modelClass = Class.forName(firstModelClassName);
      } catch (ClassNotFoundException e) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_argument,
               new Object[] { "QuerySpec.ResourceModels" });
      }

      List<String> properties = specs.getProperties();
      logger.trace("Properties in QuerySpec: {0}",properties);

      // Use hibernate projectionList to query only the desired properties
      ProjectionList projectionList = createProjectionList(properties, fullHibernateMap);
      // Aligned by index with properties and with the projection order, so each row can be decoded
      // position by position.
      Properties[] propertyDetailsArray = getDetailsForAllProperties(properties, fullHibernateMap);

      // Define the query parameters
      try (Conversation conversation = getConversation()) {
         // The root alias is the simple class name, which matches the prefix that
         // getHibernateProperties puts in front of paths.
         Criteria hibernateCriteria = conversation.createCriteria(modelClass, firstModelName);

         /*
          * The query is done on the first resource model with an alias for every join to the
          * following resource models.
          */
         while (hibernateModelSetIterator.hasNext()) {
            String modelClassName = hibernateModelSetIterator.next();
            String modelName = modelClassName.substring(modelClassName.lastIndexOf(".") + 1);
            // Every join field is looked up in the first model's map under the joined model's full
            // class name. For example, a joined a.b.Host reached through field host from root
            // VmModel becomes the path VmModel.host with alias Host.
            Map<String, Properties> resourceHibernateMap = fullHibernateMap.get(firstResourceModel);
            Properties aliasPropertyInfo = resourceHibernateMap.get(modelClassName);
            if (aliasPropertyInfo == null) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.invalid_argument, new Object[] { "QuerySpec.ResourceModels" });
            }
            String fieldNameForModel =
                  aliasPropertyInfo.getProperty("hibernateName");
            hibernateCriteria = hibernateCriteria.createAlias(
                  new StringBuilder(firstModelName).append(".").append(fieldNameForModel).toString(),
                  modelName);
         }

         // Collection joins are added before any restriction, because filter paths may refer to
         // those aliases.
         createAliasForCollections(hibernateCriteria, specs, fullHibernateMap, modelClass);

         Filter filter = specs.getFilter();
         if (filter != null) {

            Junction hibernateJunction = null; // conjunction or disjunction
            Filter.LogicalOperator filterOp = filter.getOperator();
            // A null operator is treated as AND.
            if (filterOp == null || filterOp == Filter.LogicalOperator.AND) {
               hibernateJunction = Restrictions.conjunction();
            } else if (filterOp == Filter.LogicalOperator.OR) {
               hibernateJunction = Restrictions.disjunction();

            } else {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.invalid_argument, new Object[] { "QuerySpec.Filter.Operator" });
            }
            List<PropertyPredicate> criteria = filter.getCriteria();
            // processCriteria throws when the criteria list is null or empty, so a filter object
            // with no predicates is rejected.
            processCriteria(criteria, hibernateJunction, fullHibernateMap);

            hibernateCriteria.add(hibernateJunction);
         }

         Long totalCount = null;
         Boolean returnTotalCount = specs.getReturnTotalCount();
         if (returnTotalCount != null && returnTotalCount.booleanValue()) {
            hibernateCriteria.setProjection(Projections.rowCount());
            totalCount = (Long) hibernateCriteria.uniqueResult();
         }

         // Adding orders after the count keeps them out of the count query.
         processSortCriteria(specs.getSortCriteria(), hibernateCriteria, fullHibernateMap, properties, propertyDetailsArray);

         Long limit = specs.getLimit();
         if (limit != null) {
            // A limit or offset above Integer.MAX_VALUE wraps when narrowed by intValue.
            hibernateCriteria.setMaxResults(limit.intValue());
         }

         Long offset = specs.getOffset();
         if (offset != null) {
            hibernateCriteria.setFirstResult(offset.intValue());
         }

         hibernateCriteria.setProjection(projectionList);

         // Multi-column projections return Object[] rows, while a single column returns bare
         // values; createResourceItems handles both forms.
         List<Object[]> resources = hibernateCriteria.list();

         ResourceModelTypes.ResultSet resultSet =
               createResultSet(properties, resources, propertyDetailsArray);
         if (totalCount != null) {
            resultSet.setTotalCount(totalCount);
         }

         return resultSet;
      }
   }

   /**
    * The counts of all resource models, read under the lock that populates them.
    */
   private synchronized Map<String, Integer> getNestedPropertiesChildrenCount() {
      // Merges the inner maps of all models into one map from vmodlType to count; if two models
      // cache the same vmodlType, Collectors.toMap throws IllegalStateException.
      return this.resourceModelPropertiesInfo
            .values()
            .stream()
            .flatMap(m -> m.entrySet().stream() )
            .collect(Collectors.toMap(propertyChildrenCount -> propertyChildrenCount.getKey(),
                  propertyChildrenCount -> propertyChildrenCount.getValue()));
   }

   /**
    * Fills the cache for each model not yet present. For every entry that has both
    * numberOfChildProperties and vmodlType, it stores, keyed by vmodlType, the number of leaf
    * paths found by getChildHibernateProperties; a later entry with the same type in one model
    * overwrites an earlier one. It is synchronized so that two concurrent queries never change the
    * HashMap at the same time, and a model already cached is never computed again.
    */
   private synchronized void populateNestedPropertiesChildrenCount(
         Map<String, Map<String, Properties>> fullHibernateMap)
   {

      for (Entry<String, Map<String, Properties>> fullHibernateMapEntry : fullHibernateMap
            .entrySet()) {
         Map<String, Integer> childrenCountMap = new HashMap<>();
         String resourceModelName = fullHibernateMapEntry.getKey();
         if (this.resourceModelPropertiesInfo.get(resourceModelName) == null) {
            Map<String, Properties> resourceHibernateMap = fullHibernateMapEntry.getValue();
            for (Entry<String, Properties> entry : resourceHibernateMap.entrySet()) {
               String vmodlProperty = entry.getKey();
               String numDirectChildren = entry.getValue().getProperty("numberOfChildProperties");
               String vmodlPropertyType = entry.getValue().getProperty("vmodlType");
               if ( (numDirectChildren != null) && (vmodlPropertyType != null) ) {
                  int numTotalChildren = getChildHibernateProperties(vmodlProperty, resourceHibernateMap).size();
                  childrenCountMap.put(vmodlPropertyType, numTotalChildren);
               }
            }
            this.resourceModelPropertiesInfo.put(resourceModelName, childrenCountMap);
         }
      }
   }

   /**
    * Left-outer-joins every collection property used in the projection or the filter, so a
    * resource with an empty collection is still returned. The map keys on the path, so a property
    * used in both places is joined only once. Sort criteria are not scanned here.
    */
   private void createAliasForCollections(Criteria hibernateCriteria, QuerySpec spec,
         Map<String, Map<String, Properties>> fullHibernateMap, Class<?> baseModelClass)
   {

      Map<String, String> vmodlPropertyToAliasMap = new HashMap<String, String>();
      for (String property : spec.getProperties()) {

         addToMapIfCollections(property, fullHibernateMap, vmodlPropertyToAliasMap, baseModelClass);
      }

      Filter filter = spec.getFilter();
      if (filter != null) {
         for (PropertyPredicate criterion : filter.getCriteria()) {
            String vmodlProperty = criterion.getProperty();

            addToMapIfCollections(vmodlProperty, fullHibernateMap, vmodlPropertyToAliasMap,
                  baseModelClass);
         }

      }

      for (Map.Entry<String, String> entry : vmodlPropertyToAliasMap.entrySet()) {
         hibernateCriteria.createAlias(entry.getKey(), entry.getValue(), JoinType.LEFT_OUTER_JOIN);
      }

   }

   /**
    * Trace for "Vm/Disks/Size" when Vm is a model key: the class becomes Vm's mapped class and
    * Disks is tested. If Disks is a collection, the map gets the path <SimpleClassName>.Disks with
    * the alias Disks. Without a model prefix, the first step is tested against the base class.
    */
   private void addToMapIfCollections(String vmodlProperty,
         Map<String, Map<String, Properties>> fullHibernateMap, Map<String, String> aliasMap,
         Class<?> baseModelClass)
   {
      Class<?> clazz = baseModelClass;
      String[] propertyParts = vmodlProperty.split("/");
      String possibleCollectionsProperty = propertyParts[0];
      if (propertyParts.length > 1
            && fullHibernateMap.containsKey(propertyParts[0])) {
         List<String> hibernateProperties = getHibernateProperties(propertyParts[0], fullHibernateMap);
         // This assert is checked only when assertions are enabled in the JVM; otherwise only the
         // first path is used.
         assert(hibernateProperties.size() == 1);
         String hibernateModelFullName = hibernateProperties.get(0);
         clazz = DataserviceUtil.getClass(hibernateModelFullName);
         possibleCollectionsProperty = propertyParts[1];
      }

      Properties prop = getPropertyDetails(possibleCollectionsProperty, fullHibernateMap);
      if (prop != null) {
         String hibernateType = prop.getProperty("hibernateType");
         if (hibernateType != null && (hibernateType.equals("java.util.Collection"))) {
            aliasMap.put(
                  new StringBuilder(clazz.getSimpleName()).append(".")
                        .append(possibleCollectionsProperty).toString(), possibleCollectionsProperty);
         }
      }
   }

   /**
    * Returns the index of the first collection property, or -1 if there is none; later collection
    * properties are not reported.
    */
   private int indexOfCollectionsInPropertyList(Properties[] propDetailsArray)
   {

      int index = -1;
      for (int i = 0; i < propDetailsArray.length; i++) {
         Properties prop = propDetailsArray[i];
         if (prop != null) {
            String hibernateType = prop.getProperty("hibernateType");
            if (hibernateType != null && (hibernateType.equals("java.util.Collection"))) {
               index = i;
               break;
            }
         }
      }
      return index;
   }

   /**
    * Adds the client's orders in the order given. A property that resolves to several paths, or a
    * direction that is null or unknown, is rejected as an invalid SortCriteria argument. When a
    * collection property is requested, an ascending order on its first path is added last, as the
    * lowest-priority key, to keep rows of the same resource together for merging.
    */
   private void processSortCriteria(List<SortCriterion> sortCriteria, Criteria hibernateCriteria,
         Map<String, Map<String, Properties>> fullHibernateMap, List<String> properties, Properties[] propDetailsArray)
   {
      if (sortCriteria != null) {
         for (SortCriterion criterion : sortCriteria) {
            String vmodlProperty = criterion.getProperty();
            List<String> hibernateProperties = getHibernateProperties(vmodlProperty, fullHibernateMap);
            if (hibernateProperties.size() > 1) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.invalid_argument, new Object[] { "QuerySpec.SortCriteria" });
            }
            String hibernateProperty = hibernateProperties.get(0);

            if (SortCriterion.SortDirection.ASCENDING.equals(criterion.getSortDirection())) {
               if (ignoreCase(criterion.getIgnoreCase())) {
                  hibernateCriteria.addOrder(Order.asc(hibernateProperty).ignoreCase());
               } else {
                  hibernateCriteria.addOrder(Order.asc(hibernateProperty));
               }
            } else if (SortCriterion.SortDirection.DESCENDING
                  .equals(criterion.getSortDirection())) {
               if (ignoreCase(criterion.getIgnoreCase())) {
                  hibernateCriteria.addOrder(Order.desc(hibernateProperty).ignoreCase());
               } else {
                  hibernateCriteria.addOrder(Order.desc(hibernateProperty));
               }

            } else {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.invalid_argument, new Object[] { "QuerySpec.SortCriteria" });
            }
         }
      }
      //Sort collection by resource id if collection property is queried
      int indexOfCollections = indexOfCollectionsInPropertyList(propDetailsArray);
      if (indexOfCollections > -1) {
         String vmodlProperty = (String) properties.get(indexOfCollections);
         List<String> hibernateProperties = getHibernateProperties(vmodlProperty, fullHibernateMap);
         assert(hibernateProperties.size() > 0);
         String hibernateProperty = hibernateProperties.get(0);
         hibernateCriteria.addOrder(Order.asc(hibernateProperty));
      }
   }

   /**
    * A null flag means case-sensitive.
    */
   private boolean ignoreCase(Boolean ignoreCase)
   {
      boolean caseInsensitive = false;
      if (ignoreCase != null) {
         caseInsensitive = ignoreCase.booleanValue();
      }

      return caseInsensitive;
   }

   /**
    * Converts each predicate into one Criterion and adds it to the given conjunction or
    * disjunction. Every predicate must resolve to exactly one path. Values pass through
    * DataValueConverter and then PropertyConverter before they are compared.
    */
   private void processCriteria(List<PropertyPredicate> criteria, Junction hibernateJunction,
         Map<String, Map<String, Properties>> fullHibernateMap) {

      if (criteria == null || criteria.size() == 0) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_argument, new Object[] { "QuerySpec.Filter.Criteria" });
      }

      Iterator<PropertyPredicate> it = criteria.iterator();
      String vmodlProperty;
      String hibernateProperty;
      Properties propDetails;
      List<String> hibernateProperties;

      while (it.hasNext()) {

         PropertyPredicate criterion = (PropertyPredicate) it.next();

         vmodlProperty = criterion.getProperty();
         hibernateProperties = getHibernateProperties(vmodlProperty, fullHibernateMap);
         if (hibernateProperties.size() > 1) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.invalid_argument, new Object[] { "QuerySpec.Filter.Criteria" });
         }
         hibernateProperty = hibernateProperties.get(0);

         propDetails = getPropertyDetails(vmodlProperty, fullHibernateMap);

         PropertyPredicate.ComparisonOperator operator = criterion.getOperator();

         Criterion hibernateCriterion = null;

         // Build hibernate Criterion based on the dataservice operator
         if (operator == PropertyPredicate.ComparisonOperator.IN) {

            // IN takes its values from the comparable list and builds a single Restrictions.in, so
            // the type checks below do not apply to it.
            List<DataValue> values = criterion.getComparableList();

            Object[] objects = DataValueConverter.fromDataValues(values, propDetails);
            objects = PropertyConverter.fromClientValues(objects, propDetails);
            hibernateCriterion = Restrictions.in(hibernateProperty, objects);
         } else {

            DataValue value = criterion.getComparableValue();

            // Validate valid data types
            if (operator.equals(PropertyPredicate.ComparisonOperator.LIKE)) {
               if (!(value instanceof StringValue)) {
                  throw VapiErrorBuilder.build(InvalidArgument.class,
                        MessageKeys.invalid_argument, new Object[] { value.toString() });
               }
            }

            if (criterion.getIgnoreCase() != null) {
               if (!(value instanceof StringValue)) {
                  throw VapiErrorBuilder.build(InvalidArgument.class,
                        MessageKeys.invalid_argument, new Object[] { value.toString() });
               }
            }

            if (operator.equals(PropertyPredicate.ComparisonOperator.UNSET)) {
               if (!(value instanceof BooleanValue)) {
                  throw VapiErrorBuilder.build(InvalidArgument.class,
                        MessageKeys.invalid_argument, new Object[] { value.toString() });
               }
            }

            Object object = DataValueConverter.fromDataValue(value, propDetails);

            // The reference lets the converter swap the operator, and the value read back is the
            // one applied to the query.
            AtomicReference<PropertyPredicate.ComparisonOperator> opReference =
                  new AtomicReference<PropertyPredicate.ComparisonOperator>();
            opReference.set(operator);
            Object clientObject = PropertyConverter.fromClientValue(object, propDetails, opReference);

            hibernateCriterion = createHibernateRestriction(opReference.get(), propDetails,
                  hibernateProperty, clientObject, criterion.getIgnoreCase());
         }

         hibernateJunction.add(hibernateCriterion);
      }
   }

   /**
    * When the converter returns an array, the entry's hibernateName is split on its arguments
    * property, which String.split treats as a regex, into two paths. Both parts are compared with
    * the same operator and joined with AND. For example, name a,b with arguments "," and values
    * [1,2] becomes a op 1 AND b op 2. In that case the path resolved earlier is replaced by the
    * raw hibernateName.
    */
   private Criterion createHibernateRestriction(PropertyPredicate.ComparisonOperator compareOp,
         Properties propertyDetails, String hibernateProperty, Object clientObject,
         Boolean ignoreCase)
   {
      Criterion hibernateCriterion = null;
      if (clientObject instanceof Object[]) {
         Object[] clientObjects = (Object[]) clientObject;
         assert(clientObjects.length == 2);
         hibernateProperty = propertyDetails.getProperty("hibernateName");
         String[] hibernateProps =
               hibernateProperty.split(propertyDetails.getProperty("arguments"));
         assert(hibernateProps.length == 2);
         Criterion hibernateCriterion1 =
               convertToHibernateOperator(compareOp, hibernateProps[0], clientObjects[0], ignoreCase);
         Criterion hibernateCriterion2 =
               convertToHibernateOperator(compareOp, hibernateProps[1], clientObjects[1], ignoreCase);
         hibernateCriterion = Restrictions.and(hibernateCriterion1, hibernateCriterion2);
      } else {
         hibernateCriterion = convertToHibernateOperator(compareOp, hibernateProperty, clientObject, ignoreCase);
      }
      return hibernateCriterion;
   }

   /**
    * The properties are echoed in request order, which is the same order as the values inside each
    * item.
    */
   private ResourceModelTypes.ResultSet createResultSet(List<String> properties, List<Object[]> resources,
         Properties[] propertyDetails)
   {

      List<ResourceModelTypes.ResourceItem> items = createResourceItems(resources, propertyDetails);

      ResourceModelTypes.ResultSet rs = new ResourceModelTypes.ResultSet();
      rs.setItems(items);
      rs.setProperties(properties);

      return rs;
   }

   /**
    * Maps each comparison operator to the matching Hibernate restriction. IN is handled earlier in
    * processCriteria, so here it reaches the final throw like any other unknown operator.
    */
   private Criterion convertToHibernateOperator(PropertyPredicate.ComparisonOperator op, String propertyName, Object object, Boolean ignoreCase)
   {
      if (op.equals(PropertyPredicate.ComparisonOperator.EQUAL)) {
         return Restrictions.eq(propertyName, object);
      }

      if (op.equals(PropertyPredicate.ComparisonOperator.NOT_EQUAL)) {
         return Restrictions.ne(propertyName, object);
      }

      if (op.equals(PropertyPredicate.ComparisonOperator.GREATER)) {
         return Restrictions.gt(propertyName, object);
      }

      if (op.equals(PropertyPredicate.ComparisonOperator.GREATER_OR_EQUAL)) {
         return Restrictions.ge(propertyName, object);
      }

      if (op.equals(PropertyPredicate.ComparisonOperator.LESS)) {
         return Restrictions.lt(propertyName, object);
      }

      if (op.equals(PropertyPredicate.ComparisonOperator.LESS_OR_EQUAL)) {
         return Restrictions.le(propertyName, object);
      }

      if (op.equals(PropertyPredicate.ComparisonOperator.UNSET)) {
         // true selects rows where the property is null, and false selects rows where it is set.
         boolean checkForNull = ((Boolean) object).booleanValue();
         if (checkForNull) {
            return Restrictions.isNull(propertyName);
         } else {
            return Restrictions.isNotNull(propertyName);
         }
      }

      if (op.equals(PropertyPredicate.ComparisonOperator.LIKE)) {
         // Converts the client's wildcards before the LIKE, so the pattern "ab*" becomes "ab%".
         String value = replaceWildcardChar((String) object);
         if (ignoreCase(ignoreCase)) {
            return Restrictions.like(propertyName, value).ignoreCase();
         } else {
            return Restrictions.like(propertyName, value);
         }
      }

      throw VapiErrorBuilder.build(InvalidArgument.class,
            MessageKeys.invalid_argument, new Object[] { "QuerySpec.Filter.Criteria" });
   }

   // Replace the "*" character with "%" and ensure "*" character is not matching a "\*"
   private String replaceWildcardChar(String string) {
      // A null or empty pattern is rejected, and the message includes the value that was passed.
      if (StringUtils.isEmpty(string)) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_argument, new Object[] {"QuerySpec.Filter.Criteria.ComparableValue:"+string});
      }
      char[] wildcardArray = string.toCharArray();
      for (int i = 0; i < wildcardArray.length; i++) {
         if (wildcardArray[i] == '%') {
            wildcardArray[i] = '\\';
         }
         if (wildcardArray[i] == '*') {
            // A star preceded by a backslash stays a literal star, and the backslash is kept, so
            // "a\*b" passes through unchanged.
            if (i > 0) {
               if (wildcardArray[i - 1] == '\\') {
                  continue;
               }
            }
            wildcardArray[i] = '%';
         }
      }
      return new String(wildcardArray);
   }
}

package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.FacetSpec;
import com.vmware.vise.data.query.FacetValue;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that transforms the unformatted values in the
 * {@link com.vmware.vise.data.query.ResultSet results}
 * from a data service request by applying value formatting.
 * The value formatting is applied only for properties requested with the {@code .@formatted}
 * suffix. The formatting is based on the unit or the static value space found in the
 * property descriptors of the properties.
 */
public final class FormattingResultTransformer {
   private static final Log _logger =
      LogFactory.getLog(FormattingResultTransformer.class);
   private final MetadataServiceRegistryInternal _metadataRegistry;
   private final ObjectReferenceService _objectReferenceService;

   public FormattingResultTransformer(
      MetadataServiceRegistryInternal metadataRegistry,
      ObjectReferenceService objectReferenceService) {
      assert metadataRegistry != null;
      assert objectReferenceService != null;
      _metadataRegistry = metadataRegistry;
      _objectReferenceService = objectReferenceService;
   }

   /**
    * Transforms the result values by applying formatting for the properties which indicate
    * they need it (by including the formatted suffix).
    *
    * @param results set of data service query and results
    */
   public void transform(Map<QuerySpec, ResultSetInfo> results) {
      assert results != null;
      for (QuerySpec qSpec : results.keySet()) {
         ResultSetInfo resultSetInfo = results.get(qSpec);
         ResultSet result = resultSetInfo.getResultSet();

         transformResultItems(qSpec.resourceSpec.propertySpecs, result.items);

         if (qSpec.resultSpec != null) {
            transformFacets(qSpec.resultSpec.facets, result.facets);
         }
      }
   }

   /**
    * Only facet property names ending in ".@formatted" are transformed, and the others are left
    * untouched. Nothing happens when either array is null or empty.
    */
   private void transformFacets(FacetSpec[] facetSpecs, FacetInfo[] facetInfos) {
      if (facetInfos == null || facetInfos.length == 0 ||
          facetSpecs == null || facetSpecs.length == 0) {
         return;
      }
      for (FacetSpec facetSpec : facetSpecs) {
         assert facetSpec.propSpec != null;
         assert facetSpec.propSpec.propertyNames.length > 0;
         for (String propName : facetSpec.propSpec.propertyNames) {
            if (needsFormattingTransform(propName)) {
               // This strips the 11-character suffix, so "summary.@formatted" becomes "summary",
               // which is the name the returned facets carry.
               propName = propName.substring(0, propName.length() - ".@formatted".length());
               transformFacetInfo(facetInfos, facetSpec.propSpec, propName);
            }
         }
      }
   }

   /*
    * Transforms only the first matching FacetInfo for the given property.
    *
    * @param facetInfos
    * @param propertySpec
    * @param propName - unformatted property name
    */
   private void transformFacetInfo(FacetInfo[] facetInfos, PropertySpec propertySpec, String propName) {
      // A facet matches on type, its first property name and relation. A null and an empty
      // relation count as the same. Only the first matching facet is changed, so duplicate facets
      // for one property keep raw values.
      String type = propertySpec.type;
      String relation = propertySpec.relation;
      if (relation == null || relation.isEmpty()) {
         for (FacetInfo facetInfo : facetInfos) {
            PropertySpec ps = facetInfo.propSpec;
            if (ObjectUtil.objectsEqual(type, ps.type) &&
                ObjectUtil.objectsEqual(propName, ps.propertyNames[0]) &&
                (ps.relation == null || ps.relation.isEmpty())) {
               transformFacetInfo(facetInfo);
               return;
            }
         }
      } else {
         for (FacetInfo facetInfo : facetInfos) {
            PropertySpec ps = facetInfo.propSpec;
            if (ObjectUtil.objectsEqual(type, ps.type) &&
               ObjectUtil.objectsEqual(propName, ps.propertyNames[0]) &&
               ObjectUtil.objectsEqual(relation, ps.relation)) {
               transformFacetInfo(facetInfo);
               return;
            }
         }
      }
   }

   /*
    * Changes the property name of the FacetInfo to the formatted one
    * and sets the formatted facet property values.
    *
    * @param facet
    */
   private void transformFacetInfo(FacetInfo facet ) {
      PropertySpec propSpec = facet.propSpec;
      // A facet is identified by its first property name only.
      String propName = facet.propSpec.propertyNames[0];
      PropertyDescriptor propDescriptor = getPropertyDescriptor(propSpec, propName);
      // A missing descriptor leaves the facet's name and values unformatted rather than failing
      // the request.
      if (propDescriptor == null) {
         String fullPropName = propSpec.relation == null ? propName : propSpec.relation + "." + propName;
         // error & return, formatting is best effort operation, so it shouldn't throw
         _logger.error("Formatting of FacetInfo for property: " + fullPropName +
            " failed because PropertyDescriptor was not found.");
         return;
      }
      // replace property name to formatted one
      facet.propSpec.propertyNames[0] = addFormattingSuffix(propName);
      // The facet must carry a non-null facetValues array here.
      FacetValue[] facetValues = facet.facetValues;
      for (FacetValue facetValue : facetValues) {
         facetValue.value = transformValue(propDescriptor, facetValue.value);
      }
   }

   /*
    * Transform the property values for the ResultItems.
    *
    * @param propertySpecs
    * @param items
    */
   private void transformResultItems(PropertySpec[] propertySpecs, ResultItem[] items) {
      if (items == null || items.length == 0 ||
          propertySpecs == null || propertySpecs.length == 0) {
         return;
      }

      // Descriptors per item are looked up lazily, at most once per call, and only when some
      // formatted property has no type in its spec. The list is then shared by all such specs and
      // is index-aligned with items.
      List<PropertyDescriptor[]> propDescriptorsForItems = null;
      for (PropertySpec propSpec : propertySpecs) {
         for (String propName : propSpec.propertyNames) {
            if (needsFormattingTransform(propName)) {
               if (StringUtil.isNullOrEmpty(propSpec.type) && propDescriptorsForItems == null) {
                  propDescriptorsForItems = getPropertyDescriptorsForItems(items);
                  assert items.length == propDescriptorsForItems.size();
               }

               // The name is passed without the ".@formatted" suffix because result items hold
               // values under the plain name.
               transformResultItems(propSpec,
                  propName.substring(0, propName.length() - ".@formatted".length()),
                  items, propDescriptorsForItems);
            }
         }
      }
   }

   /*
    * Transform the requested property in each result item from non-formatted value to
    * formatted value and rename the property to the name with the formatted suffix.
    *
    * @param propSpec
    * @param propName the unformatted property name, e.g. config.summary.status
    * @param items
    * @propDescriptorsForItems property descriptors for the result items, if available
    */
   private void transformResultItems(PropertySpec propSpec,
                                     String propName,
                                     ResultItem[] items,
                                     List<PropertyDescriptor[]> propDescriptorsForItems) {

      PropertyDescriptor propDescriptor = null;
      // This is used only in log messages, e.g. relation "host" and name "name" give "host.name".
      String fullPropName = (propSpec.relation == null) ? propName :
                                            propSpec.relation + "." + propName;

      // With a type in the spec, one descriptor serves every item. If it is not found, the
      // property is skipped for all items.
      if (!StringUtil.isNullOrEmpty(propSpec.type)) {
         propDescriptor = getPropertyDescriptor(propSpec, propName);
         if (propDescriptor == null) {
            // error & return, formatting is best effort operation, so it shouldn't throw
            _logger.error("Formatting of ResultItems for property [" + fullPropName +
               "] failed because PropertyDescriptor was not found.");
            return;
         }
      }

      // The iterator advances exactly once per item, before the property scan, so descriptors stay
      // aligned even for items without the requested property.
      Iterator<PropertyDescriptor[]> propDescriptorsForItemsIterator =
         (propDescriptorsForItems != null) ? propDescriptorsForItems.iterator() : null;

      PropertyDescriptor itemPropDescriptor = null;

      for (ResultItem item : items) {
         // Each item starts from the spec-level descriptor, which is null when the spec has no
         // type.
         itemPropDescriptor = propDescriptor;
         PropertyValue[] propValues = item.properties;
         PropertyDescriptor[] propDescriptorsForItem =
             (propDescriptorsForItemsIterator != null) ? propDescriptorsForItemsIterator.next() : null;
         for (PropertyValue propValue : propValues) {
            // The match is exact on the unformatted name. Values already renamed with the suffix
            // no longer match, so a property requested twice is formatted only once.
            if (!propValue.propertyName.equals(propName)) {
               continue;
            }

            if (propDescriptor == null) {
               // no type in the spec, so the descriptor is resolved per item
               itemPropDescriptor = getPropertyDescriptorForItem(
                    propDescriptorsForItem, propSpec.relation, propName, propValue);
            }

            // A failure affects only this item's value, which keeps its raw value and plain name.
            if (itemPropDescriptor == null) {
               // formatting is best effort operation, so it shouldn't throw
               _logger.error("Formatting of a ResultItem for object [" + item.resourceObject +
                  "] and property [" + fullPropName + "] failed because PropertyDescriptor was not found.");
            } else {
               propValue.value = transformValue(itemPropDescriptor, propValue.value);
               // The rename happens only after successful formatting, so a suffixed name always
               // carries a formatted value.
               propValue.propertyName = addFormattingSuffix(propName);
            }
         }
      }
   }

   /**
    * Formats the value based on the property's unit or static value space.
    * If the property's descriptor does not have unit or static value space
    * the origValue is returned as is.
    *
    * @param propDescriptor
    * @param origValue
    * @return the formatted value
    */
   private Object transformValue(PropertyDescriptor propDescriptor, Object origValue) {
      // A null value is returned before the descriptor is consulted.
      if (origValue == null) {
         return origValue;
      }

      Object transformedValue = origValue;
      // The unit takes precedence over the static value space. With neither, the value is returned
      // unchanged.
      if (propDescriptor.unit != null) {
         transformedValue = DataFormatUtil.formatValueWithUnit(
            origValue, propDescriptor.unit, propDescriptor.displayForm);
      } else if (propDescriptor.staticValueSpace != null) {
         transformedValue = DataFormatUtil.formatValueWithStaticValueSpace(
            origValue, propDescriptor.staticValueSpace);
      }
      return transformedValue;
   }

   /**
    * Retrieves property descriptor for property requested in {@link PropertySpec}.
    *
    * @param propSpec    facet or property spec
    * @param propName
    * @return null if PropertyDescriptor is not found
    */
   private PropertyDescriptor getPropertyDescriptor(PropertySpec propSpec, String propName) {
      assert propSpec != null;

      String providerType = propSpec.type;
      // With a relation, the descriptors come from the type reached by following its hops, e.g.
      // "a;b" walks two relationships from the spec type.
      if (!StringUtil.isNullOrEmpty(propSpec.relation)) {
         // if relation is specified, the descriptors of the relation target type are used
         providerType = getProviderTypeFromRelationHops(providerType, propSpec.relation);
      }

      PropertyDescriptor[] propDescriptors = _metadataRegistry.lookUpPropertyDescriptors(providerType);
      for (PropertyDescriptor propDescriptor : propDescriptors) {
         // The first descriptor whose name or one of whose aliases matches wins.
         if (propDescriptor.name.equals(propName) ||
             ArrayUtil.contains(propName, propDescriptor.aliases)) {
            return propDescriptor;
         }
      }
      return null;
   }

   /**
    *  Get Property descriptor that describes the property of a single result item,
    *  or of the related object if a relation is given.
    */
   private PropertyDescriptor getPropertyDescriptorForItem(PropertyDescriptor[] descriptorsForItem,
                                                                  String relation,
                                                                  String propName,
                                                                  PropertyValue propValue) {
      // This is null when no per-item descriptors were gathered, i.e. the spec had a type.
      if (descriptorsForItem == null) {
         return null;
      }

      PropertyDescriptor[] propertyDescriptors = descriptorsForItem;

      // in case of relation, descriptors of target type must be used
      if (!StringUtil.isNullOrEmpty(relation)) {
         // The related type is taken from each value's own resourceObject. Without one, no
         // descriptor can be found.
         if (propValue.resourceObject == null) {
            return null;
         }
         String relatedResourceType =
            _objectReferenceService.getResourceObjectType(propValue.resourceObject);
         propertyDescriptors =
            _metadataRegistry.lookUpPropertyDescriptors(relatedResourceType);
      }

      // find matching property
      for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
         if (propertyDescriptor.name.equals(propName) ||
             ArrayUtil.contains(propName, propertyDescriptor.aliases)) {
            return propertyDescriptor;
         }
      }
      return null;
   }

   /**
    * Retrieves property metadata for the result item objects, which may have
    * different object types.
    *
    * @param items result items
    * @return list of property descriptors for each of the objects in ResultItem
    */
   private List<PropertyDescriptor[]> getPropertyDescriptorsForItems(ResultItem[] items) {
      assert items != null;

      List<PropertyDescriptor[]> descriptorsForItems = new ArrayList<>();
      // The cache holds one entry per type for this call only. Items of the same type share the
      // same descriptor array in the list.
      Map<String, PropertyDescriptor[]> descriptorsByType = new HashMap<>();
      for (ResultItem item : items) {
         String resourceType = _objectReferenceService.getResourceObjectType(item.resourceObject);
         PropertyDescriptor[] propDescriptors = descriptorsByType.get(resourceType);
         if (propDescriptors == null) {
            propDescriptors = _metadataRegistry.lookUpPropertyDescriptors(resourceType);

            // cache property descriptors for an object type to avoid making
            // other calls for the same type
            descriptorsByType.put(resourceType, propDescriptors);
         }
         descriptorsForItems.add(propDescriptors);
      }

      return descriptorsForItems;
   }

   private String getProviderTypeFromRelationHops(String sourceType, String relationStr) {
      // get the data provider type, using the relations we traverse
      String[] relationHops = relationStr.split(";");
      for (String relation : relationHops) {
         sourceType = getRelationTargetType(sourceType, relation);
      }
      return sourceType;
   }

   private String getRelationTargetType(String sourceType, String relation) {
      RelationshipDescriptor[] relDescriptors =
         _metadataRegistry.lookUpRelationshipDescriptors(sourceType, null);
      for (RelationshipDescriptor relDescriptor : relDescriptors) {
         if (relDescriptor.name.equals(relation)) {
            return relDescriptor.targetType;
         }
      }
      return null;
   }

   private static boolean needsFormattingTransform(String propName) {
      assert propName != null;
      // The suffix check is case-sensitive.
      if (propName.endsWith(".@formatted")) {
         return true;
      }
      return false;
   }

   private String addFormattingSuffix(String propName) {
      return propName + ".@formatted";
   }
}

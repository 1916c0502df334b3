/*
 * Supplies three derived properties for distributed port groups: whether the port group's switch
 * supports network filtering, a flag that DvpgTrafficFilterParser derives from the filter policy,
 * and one traffic rule model picked by key. The constructor registers the adapter with the data
 * service registry. It passes type info naming each derived property and the source properties it
 * needs. For each request, getProperties collects the requested names and per-property parameters.
 * Then, for every object that has source values, it calls computeResultSet, which runs one compute
 * method per requested property. Only the switch-support check issues a further query; the other
 * two hand the port group's filter policy to helper classes.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgTrafficRuleModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extension point adapter for DVPG Traffic Filter properties.
 *
 */
public class DvpgTrafficFilterPropertyProviderAdapter implements DerivedPropertyProviderAdapter {

   private static final Log _logger = LogFactory.getLog(DvpgTrafficFilterPropertyProviderAdapter.class);

   /**
    * Query model type searched when looking up the switch that a port group points to.
    */
   private static final String ANY_DISTRIBUTED_SWITCH = "AnyDistributedVirtualSwitch";

   /**
    * Derived property names; they must match the names declared in getProvidedTypeInfos and
    * checked in computeResultSet.
    */
   private static final String IS_TRAFFIC_FILTER_SUPPORTED = "isTrafficFilterSupported";

   private static final String IS_TRAFFIC_CLONE_AVAILABLE = "isTrafficFilterCloneActionAvailable";

   private static final String TRAFFIC_RULE_MODEL = "trafficRuleModel";

   /**
    * Property of the switch read by the support query.
    */
   private static final String IS_FEATURE_SUPPORTED =
         "capability/featuresSupported/networkFilterSupported";

   /**
    * Source property path on the port group, read by both the clone-flag and rule-model
    * computations.
    */
   private static final String TRAFFIC_FILTER_POLICY =
         "config/defaultPortConfig/filterPolicy";

   /**
    * Source property holding the reference to the port group's switch.
    */
   private static final String DVPG_DISTRIBUTED_SWITCH =
         "config/distributedVirtualSwitch";

   /**
    * Set once in the constructor and used only by computeIsTrafficFilterSupported.
    */
   private QueryService _queryService;

   public DvpgTrafficFilterPropertyProviderAdapter(
         DataServiceExtensionRegistry registry, QueryServiceFactory queryServiceFactory) {
      // Set before registerDataAdapter, so the field is already populated once the registry holds
      // the adapter.
      _queryService = queryServiceFactory.getQueryService();
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // A null request fails at once with Validate's exception instead of deeper in the method.
      Validate.notNull(propertyRequest);
      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      if (propertyRequest.objects.length > 1) {
         _logger.warn("The traffic filter properties in this property provider adapter are not optimized "
               + "(and we do not expect to be used) for requests from multiple objects.");
      }

      // Indexes the requested properties and their derivators
      Set<String> reqPropSet = new HashSet<String>();
      // Maps a property name to its parameter; only trafficRuleModel reads an entry, as the rule
      // key. Because it is keyed by name, a later parameter for the same property replaces an
      // earlier one. The same parameters apply to every object in the request.
      Map<String, Object> propParamsMap = new HashMap<String, Object>();

      for (PropertySpec propSpec : properties) {

         if (propSpec.parameters != null && propSpec.parameters.length > 0) {
            for (ParameterSpec propParam : propSpec.parameters) {
               if (propParam.parameter != null) {
                  propParamsMap.put(propParam.propertyName, propParam.parameter);
               }
            }
         }
         // Names from all specs merge into one set, so duplicates collapse and each property is
         // computed at most once per object.
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;

      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData
            .getSourcePropertyValuesByObject();

      for (Object obj : objects) {

         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues
               .get(obj);
         // Objects with no source values get no ResultItem at all, so the result can hold fewer
         // items than requested objects.
         if (sourcePropertyValuesMap != null) {
            // ResultItem for an MOREF that has source properties
            ResultItem resItem = new ResultItem();
            resItem.resourceObject = obj;

            PropertyValue[] computedValues = computeResultSet(reqPropSet,
                  sourcePropertyValuesMap, propParamsMap, resItem.resourceObject);

            resItem.properties = computedValues;
            resultItems.add(resItem);
         }
      }

      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   private PropertyValue[] computeResultSet(Set<String> reqProps,
         Map<String, Object> propertyValuesMap,
         Map<String, Object> propParamsMap,
         Object resourceObject) {
      ArrayList<PropertyValue> results = new ArrayList<PropertyValue>();

      // Manual properties
      if (reqProps.contains(IS_TRAFFIC_FILTER_SUPPORTED)) {
         computeIsTrafficFilterSupported(propertyValuesMap, results, resourceObject);
      }
      if (reqProps.contains(IS_TRAFFIC_CLONE_AVAILABLE)) {
         computeIsCloneActionAvailable(propertyValuesMap, results, resourceObject);
      }
      if (reqProps.contains(TRAFFIC_RULE_MODEL)) {
         computeTrafficFilterModel(propertyValuesMap, propParamsMap, results, resourceObject);
      }

      return results.toArray(new PropertyValue[0]);
   }

   /**
    * Computes the "isTrafficFilterSupported" property
    */
   private void computeIsTrafficFilterSupported(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {

      // Null when the source value is absent, which leaves the result at its false default.
      ManagedObjectReference dvsRef =
            (ManagedObjectReference) propertyValuesMap.get(
                  DvpgTrafficFilterPropertyProviderAdapter.DVPG_DISTRIBUTED_SWITCH);

      boolean result = false; // default result

      if (dvsRef != null) {
         // Finds the switch whose model key equals the reference and fetches only its
         // filter-support flag.
         com.vmware.cis.data.api.ResultSet resultSet =
               _queryService.select(IS_FEATURE_SUPPORTED)
               .from(ANY_DISTRIBUTED_SWITCH)
               .where(new PropertyPredicate("@modelKey",
                     PropertyPredicate.ComparisonOperator.EQUAL,
                     dvsRef))
               .fetch();

         // No match leaves the result false; with several matches only the first item is read.
         if (!resultSet.getItems().isEmpty()) {
            Boolean isTrafficFilterSupported =
                  (Boolean) ((ResourceItem) resultSet.getItems().get(0)).get(IS_FEATURE_SUPPORTED);
            // A missing flag counts as unsupported: null gives false, TRUE gives true.
            result = isTrafficFilterSupported != null && isTrafficFilterSupported.booleanValue();
         }
      }

      results.add(createPropValue(IS_TRAFFIC_FILTER_SUPPORTED, Boolean.valueOf(result),
            resourceObject));
   }

   /**
    * Computes the "isTrafficFilterCloneActionAvailable" property
    */
   private void computeIsCloneActionAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {

      DistributedVirtualPort.FilterPolicy filterPolicy =
            (DistributedVirtualPort.FilterPolicy) propertyValuesMap.get(TRAFFIC_FILTER_POLICY);

      boolean result = DvpgTrafficFilterParser.areTrafficRulesAvailable(filterPolicy);

      results.add(createPropValue(IS_TRAFFIC_CLONE_AVAILABLE, Boolean.valueOf(result),
            resourceObject));
   }

   /**
    * Computes the "trafficRuleModel" property
    */
   private void computeTrafficFilterModel(Map<String, Object> propertyValuesMap,
         Map<String, Object> propertyParamsMap,
         ArrayList<PropertyValue> results, Object resourceObject) {

      DistributedVirtualPort.FilterPolicy filterPolicy =
            (DistributedVirtualPort.FilterPolicy) propertyValuesMap.get(TRAFFIC_FILTER_POLICY);

      // The rule key comes from the request parameter for trafficRuleModel; it is null when no
      // parameter was sent.
      String ruleKey = (String) propertyParamsMap.get(TRAFFIC_RULE_MODEL);

      DvpgTrafficRuleModel model =
            DvpgTrafficRuleModelBuilder.getTrafficRuleModelByKey(filterPolicy, ruleKey);

      // Added even when the model is null, so a requested property always yields a PropertyValue.
      results.add(createPropValue(TRAFFIC_RULE_MODEL, model, resourceObject));
   }

   private static PropertyValue createPropValue(String propName, Object propValue, Object resObject) {
      PropertyValue pv = new PropertyValue();
      pv.propertyName = propName;
      pv.value = propValue;
      pv.resourceObject = resObject;
      return pv;
   }

   /**
    * Declares one type, named by DistributedVirtualPortgroup's simple class name, listing the
    * three derived properties and their source property names. These source names are the same
    * keys the compute methods read from each object's source values map.
    */
   private TypeInfo[] getProvidedTypeInfos() {

      DerivedPropertyInfo isFeatureSupportedPropInfo = new DerivedPropertyInfo();
      isFeatureSupportedPropInfo.propertyName = IS_TRAFFIC_FILTER_SUPPORTED;
      isFeatureSupportedPropInfo.sourcePropertyNames = new String[] {
            DVPG_DISTRIBUTED_SWITCH
      };

      DerivedPropertyInfo isCloneActionAvailPropInfo = new DerivedPropertyInfo();
      isCloneActionAvailPropInfo.propertyName = IS_TRAFFIC_CLONE_AVAILABLE;
      isCloneActionAvailPropInfo.sourcePropertyNames = new String[] {
            TRAFFIC_FILTER_POLICY
      };

      DerivedPropertyInfo trafficRuleModelPropInfo = new DerivedPropertyInfo();
      trafficRuleModelPropInfo.propertyName = TRAFFIC_RULE_MODEL;
      trafficRuleModelPropInfo.sourcePropertyNames = new String[] {
            TRAFFIC_FILTER_POLICY
      };

      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = DistributedVirtualPortgroup.class.getSimpleName();
      typeInfo.properties = new String[] {
            IS_TRAFFIC_FILTER_SUPPORTED,
            IS_TRAFFIC_CLONE_AVAILABLE,
            TRAFFIC_RULE_MODEL
      };
      typeInfo.derivedProperties = new DerivedPropertyInfo[] {
            isFeatureSupportedPropInfo,
            isCloneActionAvailPropInfo,
            trafficRuleModelPropInfo
      };

      return new TypeInfo[] {
            typeInfo
      };
   }
}

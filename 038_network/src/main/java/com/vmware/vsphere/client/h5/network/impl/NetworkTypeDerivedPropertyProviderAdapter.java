/*
 * Supplies the derived property networkTypeFormatted, a localized label for a network's type, to
 * the data service. The constructor fills the shared map from type number to label, then registers
 * the adapter for five types. OpaqueNetwork derives the label from networkType and
 * summary.opaqueNetworkType, while Network, DistributedVirtualPortgroup, AnyNetwork and
 * HostNetwork derive it from networkType alone. For each request, getProperties collects the
 * requested property names and reads the source values the data service fetched for each object.
 * formatNetworkType then turns those values into the label.
 */
package com.vmware.vsphere.client.h5.network.impl;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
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
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;

/**
 * Derived property provider for virtual network types.
 */
public class NetworkTypeDerivedPropertyProviderAdapter
      implements DerivedPropertyProviderAdapter {

   private static final String OPAQUE_NETWORK_TYPE_PROP  = "summary.opaqueNetworkType";
   private static final String NETWORK_TYPE_PROP         = "networkType";
   private static final String NETWORK_TYPE_FORMATTED    = "networkTypeFormatted";
   private static final String NSX_NETWORK_TYPE          = "nsx.LogicalSwitch";
   private static final String HOST_NETWORK_TYPE         = "HostNetwork";
   private static final String ANY_NETWORK_TYPE          = "AnyNetwork";
   /**
    * networkType value whose label may be replaced, depending on the opaque network type.
    */
   private static final int    OPAQUE_NETWORK_TYPE_ORDER = 4;
   /**
    * Static map shared by all instances and rebuilt by each construction; keys are the numeric
    * networkType values 1 to 5 and values are localized labels.
    */
   private static Map<Integer, String> networkTypesMap;

   public NetworkTypeDerivedPropertyProviderAdapter(DataServiceExtensionRegistry registry) {
      networkTypesMap = new HashMap<>();
      networkTypesMap.put(1,
            NetworkStringUtil.getString("network.standard"));
      networkTypesMap.put(2,
            NetworkStringUtil.getString("network.distributed"));
      networkTypesMap.put(3,
            NetworkStringUtil.getString("network.uplink"));
      networkTypesMap.put(4,
            NetworkStringUtil.getString("network.opaque"));
      networkTypesMap.put(5,
            NetworkStringUtil.getString("network.nsxDistributed"));

      // Registration comes after the map is filled, so any call routed through the registry finds
      // the labels in place.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Builds one TypeInfo per supported type. OpaqueNetwork also needs summary.opaqueNetworkType so
    * formatNetworkType can pick out NSX logical switches, while the other four share one info
    * object that needs only networkType.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      DerivedPropertyInfo opaqueNetworkPropInfo = createDerivedPropertyInfo(
            new String[] { NETWORK_TYPE_PROP, OPAQUE_NETWORK_TYPE_PROP });
      DerivedPropertyInfo genericNetworkPropInfo = createDerivedPropertyInfo(
            new String[] { NETWORK_TYPE_PROP });

      TypeInfo opaqueNetworkTypeInfo = createTypeInfo(
            OpaqueNetwork.class.getSimpleName(),
            opaqueNetworkPropInfo);

      TypeInfo distributedPortgroupTypeInfo = createTypeInfo(
            DistributedVirtualPortgroup.class.getSimpleName(),
            genericNetworkPropInfo);

      TypeInfo standardNetworkTypeInfo = createTypeInfo(
            Network.class.getSimpleName(),
            genericNetworkPropInfo);

      TypeInfo anyNetworkTypeInfo = createTypeInfo(
            ANY_NETWORK_TYPE,
            genericNetworkPropInfo);

      TypeInfo hostNetworkTypeInfo = createTypeInfo(
            HOST_NETWORK_TYPE,
            genericNetworkPropInfo);

      return new TypeInfo[] {
         opaqueNetworkTypeInfo,
         standardNetworkTypeInfo,
         distributedPortgroupTypeInfo,
         anyNetworkTypeInfo,
         hostNetworkTypeInfo };
   }

   @Override
   /**
    * Implementation of the DerivedPropertyProviderAdapter's method. Computes the
    * formatted network type for each requested object from its source properties.
    */
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // A null request fails at once with Validate's exception; an empty or null objects array
      // returns null rather than an empty ResultSet.
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      if (ArrayUtils.isEmpty(objects)) {
         return null;
      }

      Set<String> requestedProperties = getRequestedProperties(propertyRequest);

      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();

      // Source values arrive already fetched, keyed first by object and then by source property
      // name; an object missing from this map gets no ResultItem at all.
      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData
            .getSourcePropertyValuesByObject();

      if (sourcePropertyValues != null) {
         for (Object object : objects) {
            Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(object);
            if (sourcePropertyValuesMap != null) {
               ResultItem resultItem = new ResultItem();
               resultItem.resourceObject = object;
               List<PropertyValue> resultProperties = new ArrayList<PropertyValue>();
               // If networkTypeFormatted was not requested, the item is still returned, but with
               // an empty properties array.
               if (requestedProperties.contains(NETWORK_TYPE_FORMATTED)) {
                  String formattedNetworkType =
                        formatNetworkType(sourcePropertyValuesMap);
                  resultProperties.add(createPropertyValue(NETWORK_TYPE_FORMATTED,
                        resultItem.resourceObject, formattedNetworkType));
               }

               resultItem.properties = resultProperties
                     .toArray(new PropertyValue[resultProperties.size()]);
               resultItems.add(resultItem);
            }
         }
      }

      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   private PropertyValue createPropertyValue(String propertyName, Object resourceObject,
         String value) {
      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = propertyName;
      propertyValue.resourceObject = resourceObject;
      propertyValue.value = value;
      return propertyValue;
   }

   /**
    * Merges the names from every PropertySpec into one set, skipping null specs and specs with no
    * names. Duplicates collapse, and a request with no specs gives an empty set, so nothing is
    * computed.
    */
   private Set<String> getRequestedProperties(PropertyRequestSpec propertyRequestSpec) {
      Set<String> requestedProperties = new HashSet<String>();
      if (ArrayUtils.isEmpty(propertyRequestSpec.properties)) {
         return requestedProperties;
      }

      for (PropertySpec propertySpec : propertyRequestSpec.properties) {
         if (propertySpec == null || ArrayUtils.isEmpty(propertySpec.propertyNames)) {
            continue;
         }

         requestedProperties.addAll(Arrays.asList(propertySpec.propertyNames));
      }

      return requestedProperties;
   }

   /**
    * Looks up the label for the numeric networkType and, for type 4 only, also checks the opaque
    * type. Example: 4 with opaqueNetworkType nsx.LogicalSwitch gives the network.nsxOpaque string,
    * 4 with any other value keeps network.opaque, and 2 gives network.distributed. A number
    * outside 1 to 5 yields null.
    */
   private String formatNetworkType(Map<String, Object> sourcePropertyValuesMap) {
      int networkType = getPropertyValue(sourcePropertyValuesMap, NETWORK_TYPE_PROP);
      String formattedNetworkType = networkTypesMap.get(networkType);
      if (networkType == OPAQUE_NETWORK_TYPE_ORDER) {
         String opaqueNetworkType =
               getPropertyValue(sourcePropertyValuesMap, OPAQUE_NETWORK_TYPE_PROP);
         formattedNetworkType = NSX_NETWORK_TYPE.equals(opaqueNetworkType)
               ? NetworkStringUtil.getString("network.nsxOpaque") : formattedNetworkType;
      }

      return formattedNetworkType;
   }

   /**
    * Every derived info defines the same networkTypeFormatted property; only the list of source
    * names differs.
    */
   private DerivedPropertyInfo createDerivedPropertyInfo(
         String[] sourcePropertyNames) {
      DerivedPropertyInfo derivedPropertyInfo = new DerivedPropertyInfo();
      derivedPropertyInfo.propertyName = NETWORK_TYPE_FORMATTED;
      derivedPropertyInfo.sourcePropertyNames = sourcePropertyNames;
      return derivedPropertyInfo;
   }

   private TypeInfo createTypeInfo(String type, DerivedPropertyInfo derivedPropertyInfo) {
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = type;
      // The one property is declared both as provided and as derived from the given sources.
      typeInfo.properties = new String[] { NETWORK_TYPE_FORMATTED };
      typeInfo.derivedProperties = new DerivedPropertyInfo[] { derivedPropertyInfo };
      return typeInfo;
   }

   /**
    * Unchecked cast to whatever type the caller assigns to; a stored value of another type
    * surfaces as a ClassCastException at the caller.
    */
   @SuppressWarnings("unchecked")
   private static <T> T getPropertyValue(Map<String, Object> propertyValuesMap,
         String propName) {
      return (T) propertyValuesMap.get(propName);
   }

}

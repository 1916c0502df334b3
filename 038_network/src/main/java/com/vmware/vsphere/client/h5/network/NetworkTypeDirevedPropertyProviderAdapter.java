/*
 * Computes one derived display property, networkTypeFormatted, for network objects in the data
 * service. The constructor fills a static map from numeric network type codes to localized labels
 * and registers the adapter with the given registry, declaring which object types carry the
 * property and which source properties it needs. When a query asks for the property, getProperties
 * walks the requested objects and reads each one's prefetched source values. formatNetworkType
 * then turns the numeric code into a label, replacing the generic opaque-network label with an NSX
 * label when the opaque type says so.
 */
package com.vmware.vsphere.client.h5.network;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The adapter responsible to provide the 'networkTypeFormatted' property as well as its formatting logic
 * for DV Port Groups, Standard Port Groups, opaque networks and NSX logical switches.
 *
 */
public class NetworkTypeDirevedPropertyProviderAdapter implements DerivedPropertyProviderAdapter {
   /**
    * Source property declared only for opaque networks; its value decides between the NSX label
    * and the generic opaque label.
    */
   private static final String OPAQUE_NETWORK_TYPE_PROP = "summary.opaqueNetworkType";
   private static final String NETWORK_TYPE_PROP = "networkType";   
   private static final String NETWORK_TYPE_FORMATTED = "networkTypeFormatted";
   /**
    * Opaque type string that switches code 4 to the NSX label; it is compared with equals, so case
    * must match exactly.
    */
   private static final String NSX_NETWORK_TYPE = "nsx.LogicalSwitch";
   private static final String HOST_NETWORK_TYPE = "HostNetwork";
   private static final String ANY_NETWORK_TYPE = "AnyNetwork";
   /**
    * The networkType code whose label may be overridden by the opaque network type; it matches the
    * key put for opaque networks in the constructor.
    */
   private static final int OPAQUE_NETWORK_TYPE_ORDER = 4;
   /**
    * Static and rebuilt by every constructor call, so all instances share the most recently filled
    * map; its labels are resolved once, at construction, not per request.
    */
   private static Map<Integer, String> networkTypesMap;
   
   @SuppressWarnings("hiding")
   public NetworkTypeDirevedPropertyProviderAdapter(DataServiceExtensionRegistry _dsExtensionRegistry) {
      NetworkTypeDirevedPropertyProviderAdapter.networkTypesMap = new HashMap<Integer, String>();
      // Keys are networkType source values: 1 maps to the network.standard label, 2 to
      // network.distributed and 3 to network.uplink; any other code gives formatNetworkType a null
      // label.
      NetworkTypeDirevedPropertyProviderAdapter.networkTypesMap.put(1, NetworkStringUtil.getString("network.standard")); 
      NetworkTypeDirevedPropertyProviderAdapter.networkTypesMap.put(2, NetworkStringUtil.getString("network.distributed")); 
      NetworkTypeDirevedPropertyProviderAdapter.networkTypesMap.put(3, NetworkStringUtil.getString("network.uplink")); 
      // Opaque networks that are not NSX logical switches are shown as OVS.
      NetworkTypeDirevedPropertyProviderAdapter.networkTypesMap.put(4, NetworkStringUtil.getString("network.ovs"));
      // Registration comes after the map is filled, so the labels are in place before the registry
      // knows this adapter.
      _dsExtensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Each TypeInfo names an object type, lists networkTypeFormatted as provided, and gets a
    * DerivedPropertyInfo naming the source properties the data service must fetch first and hand
    * over in derivedPropertyData.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo opaqueNetworkTypeInfo = new TypeInfo();
      opaqueNetworkTypeInfo.type = OpaqueNetwork.class.getSimpleName();
      opaqueNetworkTypeInfo.properties = new String[] { NETWORK_TYPE_FORMATTED };
      
      TypeInfo distributedNetworkTypeInfo = new TypeInfo();
      distributedNetworkTypeInfo.type = DistributedVirtualPortgroup.class.getSimpleName();
      distributedNetworkTypeInfo.properties = new String[] { NETWORK_TYPE_FORMATTED };
      
      TypeInfo standardNetworkTypeInfo = new TypeInfo();
      standardNetworkTypeInfo.type = Network.class.getSimpleName();
      standardNetworkTypeInfo.properties = new String[] { NETWORK_TYPE_FORMATTED };
      
      TypeInfo uplinkNetworkTypeInfo = new TypeInfo();
      uplinkNetworkTypeInfo.type = DistributedVirtualPortgroup.class.getSimpleName();
      uplinkNetworkTypeInfo.properties = new String[] { NETWORK_TYPE_FORMATTED };
      
      // Type info for the generic 'AnyNetwork' type.
      TypeInfo anyNetworkTypeInfo = new TypeInfo();
      anyNetworkTypeInfo.type = ANY_NETWORK_TYPE;
      anyNetworkTypeInfo.properties = new String[] { NETWORK_TYPE_FORMATTED };
      
      // Type info for the host networks.
      TypeInfo hostNetworkTypeInfo = new TypeInfo();
      hostNetworkTypeInfo.type = HOST_NETWORK_TYPE;
      hostNetworkTypeInfo.properties = new String[] { NETWORK_TYPE_FORMATTED };
      
      DerivedPropertyInfo opaqueNetworkPropInfo = new DerivedPropertyInfo();
      opaqueNetworkPropInfo.propertyName = NETWORK_TYPE_FORMATTED;
      // Only opaque networks also ask for summary.opaqueNetworkType; the other types supply just
      // networkType.
      opaqueNetworkPropInfo.sourcePropertyNames = new String[] { NETWORK_TYPE_PROP, OPAQUE_NETWORK_TYPE_PROP };
      
      DerivedPropertyInfo standardNetworkPropInfo = new DerivedPropertyInfo();
      standardNetworkPropInfo.propertyName = NETWORK_TYPE_FORMATTED;
      standardNetworkPropInfo.sourcePropertyNames = new String[] { NETWORK_TYPE_PROP };
      
      DerivedPropertyInfo distributedNetworkPropInfo = new DerivedPropertyInfo();
      distributedNetworkPropInfo.propertyName = NETWORK_TYPE_FORMATTED;
      distributedNetworkPropInfo.sourcePropertyNames = new String[] { NETWORK_TYPE_PROP };
      
      DerivedPropertyInfo anyNetworkPropInfo = new DerivedPropertyInfo();
      anyNetworkPropInfo.propertyName = NETWORK_TYPE_FORMATTED;
      anyNetworkPropInfo.sourcePropertyNames = new String[] { NETWORK_TYPE_PROP };
      
      DerivedPropertyInfo hostNetworkPropInfo = new DerivedPropertyInfo();
      hostNetworkPropInfo.propertyName = NETWORK_TYPE_FORMATTED;
      hostNetworkPropInfo.sourcePropertyNames = new String[] { NETWORK_TYPE_PROP };
      
      opaqueNetworkTypeInfo.derivedProperties = new DerivedPropertyInfo[] {opaqueNetworkPropInfo};
      standardNetworkTypeInfo.derivedProperties = new DerivedPropertyInfo[] {standardNetworkPropInfo};
      distributedNetworkTypeInfo.derivedProperties = new DerivedPropertyInfo[] {distributedNetworkPropInfo};
      anyNetworkTypeInfo.derivedProperties = new DerivedPropertyInfo[] {anyNetworkPropInfo};
      hostNetworkTypeInfo.derivedProperties = new DerivedPropertyInfo[] {hostNetworkPropInfo};

      // The returned array decides which types the registry routes networkTypeFormatted requests
      // for: OpaqueNetwork, Network, DistributedVirtualPortgroup, AnyNetwork and HostNetwork.
      return new TypeInfo[] { opaqueNetworkTypeInfo, standardNetworkTypeInfo, 
                              distributedNetworkTypeInfo, anyNetworkTypeInfo, hostNetworkTypeInfo };
   }   

   /**
    * Returns null when no objects are given; otherwise a ResultSet with one item per object that
    * has source values, so the item count can be smaller than the object count.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ValidationUtil.paramsNotNull(propertyRequest);
      
      Object[] objects = propertyRequest.objects;
      if (ArrayUtil.isNullOrEmpty(objects)) {
         return null;
      }
      
      // Determine the properties required to be returned.
      Set<String> requestedProperties = getRequestedProperties(propertyRequest);
      
      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData
            .getSourcePropertyValuesByObject();
      
      // When the service supplied no source values at all, the result is an empty items array
      // rather than null.
      if (sourcePropertyValues != null) {
         for (Object object : objects) {
            Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(object);
            if (sourcePropertyValuesMap != null) {
               ResultItem resultItem = new ResultItem();
               resultItem.resourceObject = object;
               
               List<PropertyValue> resultProperties = new ArrayList<PropertyValue>();
               
               // An object is still returned, with an empty property array, if
               // networkTypeFormatted was not among the requested names.
               if (requestedProperties.contains(NETWORK_TYPE_FORMATTED)) {
                  String formattedNetworkType = formatNetworkType(sourcePropertyValuesMap);
                  resultProperties.add(createPropertyValue(NETWORK_TYPE_FORMATTED, 
                        resultItem.resourceObject, formattedNetworkType));
               }
               resultItem.properties = resultProperties
                     .toArray(new PropertyValue[resultProperties.size()]);
               resultItems.add(resultItem);
            }
         }
      }
      // Adding the result to the result set.
      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);

      return resultSet;
   }

   private PropertyValue createPropertyValue(String propertyName, Object resourceObject, String value) {
      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = propertyName;
      propertyValue.resourceObject = resourceObject;
      propertyValue.value = value;
      return propertyValue;
   }
   
   /**
    * Flattens the names of every non-null PropertySpec into a set, so duplicates collapse and an
    * empty or missing properties array gives an empty set.
    */
   private Set<String> getRequestedProperties(PropertyRequestSpec propertyRequestSpec) {
      Set<String> requestedProperties = new HashSet<String>();
      if (ArrayUtil.isNullOrEmpty(propertyRequestSpec.properties)) {
         return requestedProperties;
      }
      
      for (PropertySpec propertySpec : propertyRequestSpec.properties) {
         if (propertySpec != null && !ArrayUtil.isNullOrEmpty(propertySpec.propertyNames)) {
            for (String propertyName : propertySpec.propertyNames) {
               requestedProperties.add(propertyName);
            }
         }
      }
      return requestedProperties;
   }

   /**
    * Example: networkType 2 yields the network.distributed label; networkType 4 with opaque type
    * nsx.LogicalSwitch yields the network.nsx label, while 4 with any other opaque type keeps the
    * network.ovs label.
    */
   private String formatNetworkType(Map<String, Object> sourcePropertyValuesMap) {
      // Assigned to an int, so the stored networkType value is unboxed; the map lookup boxes it
      // back into an Integer key.
      int networkType =  getPropertyValue(sourcePropertyValuesMap, NETWORK_TYPE_PROP);
      
      String formattedNetworkType = networkTypesMap.get(networkType);
      
      if ( networkType == OPAQUE_NETWORK_TYPE_ORDER) {
         String opaqueNetworkType = getPropertyValue(sourcePropertyValuesMap, OPAQUE_NETWORK_TYPE_PROP);
         
         // The NSX label is looked up at call time, unlike the map labels fixed at construction.
         formattedNetworkType = NSX_NETWORK_TYPE.equals(opaqueNetworkType) ?
               NetworkStringUtil.getString("network.nsx") : formattedNetworkType; 
      }
      return formattedNetworkType;
   }
   
   /**
    * Extracts the value of the specified property.
    */
   private static <T> T getPropertyValue(Map<String, Object> propertyValuesMap, String propName) {
      // Unchecked cast: the result type is whatever the caller's variable declares, so a stored
      // value of another type fails with ClassCastException at the caller's assignment, and a
      // missing key returns null.
      return (T) propertyValuesMap.get(propName);
   }
}

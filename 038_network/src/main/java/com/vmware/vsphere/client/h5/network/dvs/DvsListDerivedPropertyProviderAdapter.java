/*
 * Supplies two derived string properties, an LACP version label and a NIOC version label, for
 * distributed switch objects through the data service. The constructor registers the adapter with
 * DataServiceExtensionRegistry and uses type infos for DistributedVirtualSwitch and
 * VmwareDistributedVirtualSwitch. Source property paths are declared only on the VMware switch
 * type: LACP comes from lacpApiVersion plus lacpSupported, and NIOC comes from
 * networkResourceControlVersion. getProperties reads those source values from the request's
 * derivedPropertyData and returns one ResultItem per object that has them, holding only the
 * requested labels. Objects that are not VMware switch references get the "na" string instead of a
 * formatted label.
 */
package com.vmware.vsphere.client.h5.network.dvs;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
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
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.ResControlUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the derived property provider adapter for the DVS List
 *
 */
public class DvsListDerivedPropertyProviderAdapter
      implements DerivedPropertyProviderAdapter {

   /**
    * These names are both registered with the registry and matched against requested property
    * names in getProperties.
    */
   private static final String LACP_VERSION_LABEL = "lacpVersionColumnLabelDerived";
   private static final String NIOC_VERSION_LABEL = "niocVersionColumnLabel";

   /**
    * These paths serve as the declared source property names and as keys into the per-object
    * source value map, so the two uses must stay identical.
    */
   private static final String LACP_API_VERSION =
            "config[@type='VMwareDVSConfigInfo'].lacpApiVersion";
   private static final String LACP_CAPABILITY =
            "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].lacpCapability.lacpSupported";
   private static final String NIOC_API_VERSION =
            "config[@type='VMwareDVSConfigInfo'].networkResourceControlVersion";

   /**
    * Simple class names serve as type strings both for registration and for the isOfType check in
    * getProperties.
    */
   private static final String VMWARE_DVS_TYPE =
         VmwareDistributedVirtualSwitch.class.getSimpleName();
   private static final String DVS_TYPE = DistributedVirtualSwitch.class.getSimpleName();
   private static Log _logger = LogFactory.getLog(DvsListDerivedPropertyProviderAdapter.class);

   public DvsListDerivedPropertyProviderAdapter(
         DataServiceExtensionRegistry registry) {
      // Registration happens in the constructor, so the adapter serves requests as soon as it is
      // built.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Defines the object and property types that the derived properties could be
    * calculated for
    */
   private TypeInfo[] getProvidedTypeInfos() {

      // The plain switch type lists both properties but carries no derived property definitions.
      final TypeInfo dvsTypeInfo = new TypeInfo();
      dvsTypeInfo.type = DVS_TYPE;
      dvsTypeInfo.properties = new String[] {
         LACP_VERSION_LABEL,
         NIOC_VERSION_LABEL
      };

      final TypeInfo vmwDvsTypeInfo = new TypeInfo();
      vmwDvsTypeInfo.type = VMWARE_DVS_TYPE;
      vmwDvsTypeInfo.properties = new String[] {
         LACP_VERSION_LABEL,
         NIOC_VERSION_LABEL
      };

      // The LACP label needs two sources, the API version string and the lacpSupported flag, which
      // are read back by the same paths.
      final DerivedPropertyInfo lacpVersionAndCapability = new DerivedPropertyInfo();
      lacpVersionAndCapability.propertyName = LACP_VERSION_LABEL;
      lacpVersionAndCapability.sourcePropertyNames = new String[] {
            LACP_API_VERSION, LACP_CAPABILITY
      };

      final DerivedPropertyInfo niocVersion = new DerivedPropertyInfo();
      niocVersion.propertyName = NIOC_VERSION_LABEL;
      niocVersion.sourcePropertyNames = new String[] {
            NIOC_API_VERSION
      };

      // Source definitions are attached only to the VMware switch type info.
      vmwDvsTypeInfo.derivedProperties = new DerivedPropertyInfo[] {
            lacpVersionAndCapability,
            niocVersion
      };

      return new TypeInfo[] { dvsTypeInfo, vmwDvsTypeInfo };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // A null request fails here with the exception from Validate rather than yielding an empty
      // result.
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      // No objects gives null, not an empty ResultSet.
      if (ArrayUtils.isEmpty(objects)) {
         return null;
      }

      Set<String> requestedProperties = getRequestedProperties(propertyRequest);

      final ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      final DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      // Outer key is the requested object; the inner map is keyed by source property path.
      final Map<Object, Map<String, Object>> sourcePropertyValues =
            derivedPropertyData.getSourcePropertyValuesByObject();

      if ( sourcePropertyValues != null) {
         for (final Object object : objects) {
            // Objects with no source values are left out entirely, so the result can have fewer
            // items than objects.
            final Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(object);
            if (sourcePropertyValuesMap != null) {
               final ResultItem resultItem = new ResultItem();
               resultItem.resourceObject = object;

               // Only ManagedObjectReference objects can be recognised as VMware switches; any
               // other object kind is answered with "na".
               final Boolean isVmwareDvs = (object instanceof ManagedObjectReference)
                     && ManagedObjectUtil.isOfType((ManagedObjectReference) object,
                     VMWARE_DVS_TYPE);

               List<PropertyValue> resultProperties = new LinkedList<PropertyValue>();
               // Each label is computed only when requested; a request for just the NIOC label
               // gives an item with one PropertyValue.
               if (requestedProperties.contains(LACP_VERSION_LABEL)) {
                  final String lacpVersionLabel = (isVmwareDvs)
                        ? getLacpVersionLabel(sourcePropertyValuesMap)
                        : NetworkStringUtil.getString("na");
                  resultProperties.add(createPropertyValue(LACP_VERSION_LABEL, resultItem.resourceObject,
                        lacpVersionLabel));
               }

               if (requestedProperties.contains(NIOC_VERSION_LABEL)) {
                  final String niocVersionLabel = (isVmwareDvs)
                        ? getNiocVersionLabel(sourcePropertyValuesMap)
                        : NetworkStringUtil.getString("na");
                  resultProperties.add(createPropertyValue(NIOC_VERSION_LABEL, resultItem.resourceObject,
                        niocVersionLabel));
               }

               // The array is empty when neither label was requested, but the item is still
               // returned.
               resultItem.properties = resultProperties.toArray(new PropertyValue[resultProperties.size()]);
               resultItems.add(resultItem);
            }
         }
      }

      // When no source values map is present, the result holds an empty items array.
      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   /**
    * Flattens property names from all specs into one set; null specs and empty name arrays are
    * skipped, and duplicates collapse.
    */
   private Set<String> getRequestedProperties(PropertyRequestSpec propertyRequestSpec) {
      Set<String> requestedProperties = new HashSet<String>();
      if (!ArrayUtils.isEmpty(propertyRequestSpec.properties)) {
         for (PropertySpec propertySpec : propertyRequestSpec.properties) {
            if (propertySpec != null && !ArrayUtils.isEmpty(propertySpec.propertyNames)) {
               for (String propertyName : propertySpec.propertyNames) {
                  requestedProperties.add(propertyName);
               }
            }
         }
      }
      return requestedProperties;
   }

   private PropertyValue createPropertyValue(String propertyName, Object resourceObject, String value) {
      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = propertyName;
      propertyValue.resourceObject = resourceObject;
      propertyValue.value = value;
      return propertyValue;
   }

   /**
    * Yields "na" when LACP is unsupported or the version is empty; otherwise maps the enum name,
    * so "multipleLag" gives the lacp.version.multipleLag string.
    */
   private String formatLacpVersion(String lacpApiVersion, boolean lacpCapability) {
      if(!lacpCapability || StringUtils.isEmpty(lacpApiVersion)) {
         return NetworkStringUtil.getString("na");
      }

      VmwareDistributedVirtualSwitch.LacpApiVersion lacpApiVersionEnum = null;
      try {
         // A name that is not an enum constant makes valueOf throw; it is logged at debug level
         // and answered with "na".
         lacpApiVersionEnum = VmwareDistributedVirtualSwitch.LacpApiVersion.valueOf(lacpApiVersion);
      } catch (IllegalArgumentException e) {
         _logger.debug("Unknown lacp API version: " + lacpApiVersion);
         return NetworkStringUtil.getString("na");
      }

      String lacpVersionLabel;
      switch (lacpApiVersionEnum) {
      case singleLag:
         lacpVersionLabel = NetworkStringUtil.getString("lacp.version.singleLag");
         break;
      case multipleLag:
         lacpVersionLabel = NetworkStringUtil.getString("lacp.version.multipleLag");
         break;
      // Any other enum constant is answered with "na" too.
      default:
         lacpVersionLabel = NetworkStringUtil.getString("na");
         break;
      }

      return lacpVersionLabel;
   }

   /**
    * A missing version is passed to ResControlUtil as null, which decides the label.
    */
   private String getNiocVersionLabel(Map<String, Object> sourcePropertyValuesMap) {
      final String niocApiVersion = getPropertyValue(sourcePropertyValuesMap,
            NIOC_API_VERSION);
      return ResControlUtil.formatNiocVersion(niocApiVersion);
   }

   private String getLacpVersionLabel(Map<String, Object> sourcePropertyValuesMap) {
      final String lacpApiVersion = getPropertyValue(sourcePropertyValuesMap,
            LACP_API_VERSION);
      // The generic result is inferred as Boolean and unboxed here, so the map is expected to hold
      // a non-null Boolean under the capability path.
      final boolean lacpCapability = getPropertyValue(sourcePropertyValuesMap,
            LACP_CAPABILITY);
      return formatLacpVersion(lacpApiVersion, lacpCapability);
   }

   /**
    * The cast is unchecked: the target type comes from the caller's assignment, and a value of
    * another type fails with ClassCastException there.
    */
   @SuppressWarnings("unchecked")
   private static <T> T getPropertyValue(Map<String, Object> propertyValuesMap,
         String propName) {
      return (T) propertyValuesMap.get(propName);
   }

}

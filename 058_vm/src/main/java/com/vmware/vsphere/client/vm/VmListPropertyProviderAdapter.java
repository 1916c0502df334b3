package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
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
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides derived and virtual properties on virtual machines.
 */
public class VmListPropertyProviderAdapter implements
                                           DerivedPropertyProviderAdapter {

   /**
    * Derived property names published by this adapter. Each one appears in both ti.properties and
    * a DerivedPropertyInfo below.
    */
   private static final String VM_GUEST_PERCENT = "guestMemoryPercentage";

   private static final String EFFECTIVE_GUEST_OS_FAMILY = "effectiveGuestOsFamily";

   private static final String NPIV_NODE_WWN = "npivNodeWwnAsStringArray";

   private static final String NPIV_PORT_WWN = "npivPortWwnAsStringArray";

   private static final String IS_VM_PRIMARY_OR_NORMAL = "isVMPrimaryOrNormal";

   // VM Properties
   private static final String MEM_SIZE = "summary.config.memorySizeMB";

   /**
    * Source property paths, used as keys into the per-object value map. Each compute method reads
    * only the keys its DerivedPropertyInfo lists.
    */
   private static final String GUEST_MEM_USAGE = "summary.quickStats.guestMemoryUsage";

   private static final String VM_PROPERTY_GUEST_FAMILY = "guest.guestFamily";

   private static final String VM_IS_TEMPLATE = "config.template";

   private static final String VM_PROPERTY_CONFIG_GUEST_ID = "config.guestId";

   private static final String VM_PROPERTY_NPIV_NODE_WWN = "config.npivNodeWorldWideName";

   private static final String VM_PROPERTY_NPIV_PORT_WWN = "config.npivPortWorldWideName";

   private static final String VM_PROPERTY_FTROLE = "config.ftInfo.role";

   private static final Log _logger = LogFactory.getLog(VmListPropertyProviderAdapter.class);

   public VmListPropertyProviderAdapter(
         DataServiceExtensionRegistry registry) {

      // Registration happens in the constructor, so the type infos must be complete by the time
      // the adapter is built.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Returns the type infos provided by this data adapter.
    */
   private TypeInfo[] getProvidedTypeInfos() {

      TypeInfo ti = new TypeInfo();
      ti.type = VirtualMachine.class.getSimpleName();
      ti.properties = new String[] { VM_GUEST_PERCENT,
                                     EFFECTIVE_GUEST_OS_FAMILY, NPIV_NODE_WWN,
                                     NPIV_PORT_WWN, IS_VM_PRIMARY_OR_NORMAL };

      DerivedPropertyInfo guestPercentInfo = new DerivedPropertyInfo();
      guestPercentInfo.propertyName = VM_GUEST_PERCENT;
      guestPercentInfo.sourcePropertyNames = new String[] { MEM_SIZE,
                                                            GUEST_MEM_USAGE };

      DerivedPropertyInfo effectiveGuestOsFamilyInfo = new DerivedPropertyInfo();
      effectiveGuestOsFamilyInfo.propertyName = EFFECTIVE_GUEST_OS_FAMILY;
      effectiveGuestOsFamilyInfo.sourcePropertyNames = new String[] {
         VM_PROPERTY_GUEST_FAMILY, VM_IS_TEMPLATE, VM_PROPERTY_CONFIG_GUEST_ID };

      DerivedPropertyInfo npivNodeWwnInfo = new DerivedPropertyInfo();
      npivNodeWwnInfo.propertyName = NPIV_NODE_WWN;
      npivNodeWwnInfo.sourcePropertyNames = new String[] { VM_PROPERTY_NPIV_NODE_WWN };

      DerivedPropertyInfo npivPortWwnInfo = new DerivedPropertyInfo();
      npivPortWwnInfo.propertyName = NPIV_PORT_WWN;
      npivPortWwnInfo.sourcePropertyNames = new String[] { VM_PROPERTY_NPIV_PORT_WWN };

      DerivedPropertyInfo isPrimaryOrNormal = new DerivedPropertyInfo();
      isPrimaryOrNormal.propertyName = IS_VM_PRIMARY_OR_NORMAL;
      isPrimaryOrNormal.sourcePropertyNames = new String[] { VM_PROPERTY_FTROLE };

      // This list mirrors ti.properties one for one, so adding a derived property means updating
      // both.
      ti.derivedProperties = new DerivedPropertyInfo[] { guestPercentInfo,
                                                         effectiveGuestOsFamilyInfo,
                                                         npivNodeWwnInfo,
                                                         npivPortWwnInfo,
                                                         isPrimaryOrNormal };

      return new TypeInfo[] { ti };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {

      // Only the request itself is null-checked. Its objects, properties and derivedPropertyData
      // must also be non-null.
      ValidationUtil.paramsNotNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      // Names from all PropertySpecs are merged into one set and applied to every object.
      // Duplicates collapse.
      Set<String> reqPropSet = new HashSet<>();
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<>();

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData.getSourcePropertyValuesByObject();

      // per object: for every requested property to be computed from that object:
      // get the value for the property from the current source property value map
      // and compute the necessary results
      for (Object obj : objects) {
         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(obj);

         // Objects with no source values are left out of the result entirely rather than returned
         // with no properties.
         if (sourcePropertyValuesMap != null) {
            ResultItem resItem = new ResultItem();
            resItem.resourceObject = obj;

            PropertyValue[] computedValues = computeResultSet(reqPropSet,
                  sourcePropertyValuesMap, resItem.resourceObject);
            resItem.properties = computedValues;

            resultItems.add(resItem);
         }
      }

      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   /**
    * Computes the values for the requested derived properties, using source
    * property values for a given object.
    *
    * @param reqProps set of names of all properties requested
    * @param propertyValuesMap map containing the retrieved source properties
    *           for a given object. Key is the property name and value - the
    *           retrieved value
    * @param resourceObject the object the properties belong to
    * @return array with all result values for the current object
    */
   private PropertyValue[] computeResultSet(Set<String> reqProps,
         Map<String, Object> propertyValuesMap, Object resourceObject) {

      // Values are added in a fixed order, whatever the request order. An unrequested property
      // gets no entry.
      ArrayList<PropertyValue> results = new ArrayList<>();

      if (reqProps.contains(VM_GUEST_PERCENT)) {
         computeVmGuestPercent(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(EFFECTIVE_GUEST_OS_FAMILY)) {
         computeEffectiveGuestOsFamily(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(NPIV_NODE_WWN)) {
         computeNpivNodeWwn(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(NPIV_PORT_WWN)) {
         computeNpivPortWwn(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(IS_VM_PRIMARY_OR_NORMAL)) {
         computeIsPrimaryOrNormal(propertyValuesMap, results, resourceObject);
      }

      return results.toArray(new PropertyValue[0]);
   }

   /**
    * Derives the value for determining if a vm is either a primary or non-fault
    * tolerant vm.
    *
    * @param propertyValuesMap
    * @param results
    * @param resourceObject
    */
   private void computeIsPrimaryOrNormal(
         Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {

      // A null FT role counts as a normal VM, giving true.
      Integer ftRole = (Integer) propertyValuesMap.get(VM_PROPERTY_FTROLE);
      boolean result;
      if (ftRole == null) {
         result = true;
      } else {
         result = ftRole <= 1; // 0 or 1 means not a secondary vm
      }

      results.add(createPropValue(IS_VM_PRIMARY_OR_NORMAL, result, resourceObject));
   }

   /**
    * Convenience method that computes the guest memory percentage as the ratio
    * between the guest OS memory usage and the size of the VM memory (from the
    * VM properties). The currently computed value is added to the
    * <code>propValues</code> parameter
    *
    * @param propertyValuesMap a map of properties as source property key-values
    * @param propValues the list to which to add the computed property
    */
   private void computeVmGuestPercent(
         Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {

      // A missing memory size or usage value counts as 0.
      int memSize = 0;
      int guestMB = 0;

      Number memProp = (Number) propertyValuesMap
            .get(VmListPropertyProviderAdapter.MEM_SIZE);
      if (memProp != null) {
         memSize = memProp.intValue();
      }

      Number guestProp = (Number) propertyValuesMap
            .get(VmListPropertyProviderAdapter.GUEST_MEM_USAGE);
      if (guestProp != null) {
         guestMB = guestProp.intValue();
      }

      // Zero memory yields 0 and avoids dividing by zero.
      if (memSize == 0) {
         propValues.add(createPropValue(
               VmListPropertyProviderAdapter.VM_GUEST_PERCENT, 0,
               resourceObject));
         return;
      }
      // Floating-point division lets Math.round round to the nearest percent, e.g. 1023 MB used
      // of 2048 MB gives 50.
      int result = Math.round((guestMB * 100) / (float) memSize);
      propValues.add(createPropValue(
            VmListPropertyProviderAdapter.VM_GUEST_PERCENT, result,
            resourceObject));
   }

   /*
    * Computes an array of strings that represent the WWN ids of the VM in hex
    */
   private void computeNpivNodeWwn(Map<String, Object> propertyValuesMap,
                                   ArrayList<PropertyValue> propValues, Object resourceObject) {
      // The property is always added, whatever the formatter returns for the raw longs.
      long[] rawNpivNodeWwn = (long[]) propertyValuesMap.get(VM_PROPERTY_NPIV_NODE_WWN);
      String[] npivNodeWwn = Util.formatAsHexStringArray(rawNpivNodeWwn);

      propValues.add(createPropValue(NPIV_NODE_WWN, npivNodeWwn, resourceObject));
   }

   /*
    * Computes an array of strings that represent the WWN ids of the VM in hex
    */
   private void computeNpivPortWwn(Map<String, Object> propertyValuesMap,
                                   ArrayList<PropertyValue> propValues, Object resourceObject) {
      long[] rawNpivPortWwn = (long[]) propertyValuesMap.get(VM_PROPERTY_NPIV_PORT_WWN);
      String[] npivPortWwn = Util.formatAsHexStringArray(rawNpivPortWwn);

      propValues.add(createPropValue(NPIV_PORT_WWN, npivPortWwn, resourceObject));
   }

   /**
    * Resolves the family in a fixed order: the guest-reported family, then null for templates,
    * then the config option descriptors. Each branch adds exactly one value and returns.
    */
   private void computeEffectiveGuestOsFamily(
         Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {

      // from guest info
      String guestFamilyFromGuestInfo = (String) propertyValuesMap
            .get(VmListPropertyProviderAdapter.VM_PROPERTY_GUEST_FAMILY);
      if (!StringUtil.isNullOrEmpty(guestFamilyFromGuestInfo)) {
         propValues.add(createPropValue(
               VmListPropertyProviderAdapter.EFFECTIVE_GUEST_OS_FAMILY,
               guestFamilyFromGuestInfo, resourceObject));
         return;
      }

      // for templates
      Boolean isTempalte = (Boolean) propertyValuesMap
            .get(VmListPropertyProviderAdapter.VM_IS_TEMPLATE);

      if (Boolean.TRUE.equals(isTempalte)) {
         propValues.add(createPropValue(
               VmListPropertyProviderAdapter.EFFECTIVE_GUEST_OS_FAMILY, null,
               resourceObject));
         return;
      }

      // resourceObject must be a ManagedObjectReference here. A failed lookup is logged and
      // treated like a missing option, so the property becomes null instead of failing the
      // request.
      ConfigOption configOption = null;
      try {
         configOption = Util.getVmConfigOption((ManagedObjectReference)resourceObject);
      } catch (Exception e) {
         _logger.error("Error retrieveing vm config options.", e);
      }

      if (configOption == null) {
         propValues.add(createPropValue(
               VmListPropertyProviderAdapter.EFFECTIVE_GUEST_OS_FAMILY, null,
               resourceObject));
         return;
      }

      // A single descriptor is used directly, without checking config.guestId.
      if (configOption.guestOSDescriptor.length == 1) {
         propValues.add(createPropValue(
               VmListPropertyProviderAdapter.EFFECTIVE_GUEST_OS_FAMILY,
               configOption.guestOSDescriptor[0].family, resourceObject));
         return;
      }

      String guestId = (String) propertyValuesMap
            .get(VmListPropertyProviderAdapter.VM_PROPERTY_CONFIG_GUEST_ID);
      // With several descriptors, a guestId is needed to choose one. Without it the family is
      // null.
      if (StringUtil.isNullOrEmpty(guestId)) {
         propValues.add(createPropValue(
               VmListPropertyProviderAdapter.EFFECTIVE_GUEST_OS_FAMILY, null,
               resourceObject));
         return;
      }

      GuestOsDescriptor[] guestOsDescriptors = configOption.guestOSDescriptor;
      // If no descriptor id matches, the family stays null.
      String guestFamily = getGuestFamilyByGuestId(guestOsDescriptors, guestId);

      propValues.add(createPropValue(
            VmListPropertyProviderAdapter.EFFECTIVE_GUEST_OS_FAMILY,
            guestFamily, resourceObject));
   }

   /**
    * Create {@link PropertyValue} object
    *
    * @param name the name of the property
    * @param value the value of the property
    * @param provider the object that provides this property
    * @return the created property value
    */
   private static PropertyValue createPropValue(String name, Object value,
         Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;
      return propValue;
   }

   /**
    * Returns the guest family name that represents a given guest id.
    *
    * @param guestOsDescriptors possible guest os to look for
    * @param guestId the id to match
    * @return guest family name and <code>null</code> if not found
    */
   private static String getGuestFamilyByGuestId(
         GuestOsDescriptor[] guestOsDescriptors, String guestId) {
      for (GuestOsDescriptor guestOsDescriptor : guestOsDescriptors) {
         // The first descriptor with a matching id wins. guestId is non-null here because the
         // caller checked it.
         if (guestId.equals(guestOsDescriptor.id)) {
            return guestOsDescriptor.family;
         }
      }

      return null;
   }
}

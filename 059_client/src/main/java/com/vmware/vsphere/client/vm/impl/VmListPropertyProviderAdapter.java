package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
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
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adapter that provides various derived properties to VirtualMachine objects.
 * Examples of such properties:
 *
 * <ul>
 * <li>VM NPIV node and port overall WWN arrays converted to String arrays</li>
 * <li>VM guest OS family</li>
 * </ul>
 */
public class VmListPropertyProviderAdapter implements
      DerivedPropertyProviderAdapter {
   private static final String EFFECTIVE_GUEST_OS_FAMILY = "effectiveGuestOsFamily";
   private static final String NPIV_NODE_WWN = "npivNodeWwnAsStringArray";
   private static final String NPIV_PORT_WWN = "npivPortWwnAsStringArray";
   private static final String IS_VM_PRIMARY_OR_NORMAL = "isVMPrimaryOrNormal";

   private static final String VM_PROPERTY_GUEST_FAMILY = "guest.guestFamily";
   private static final String VM_IS_TEMPLATE = "config.template";
   private static final String VM_PROPERTY_CONFIG_GUEST_ID = "config.guestId";
   private static final String VM_PROPERTY_NPIV_NODE_WWN = "config.npivNodeWorldWideName";
   private static final String VM_PROPERTY_NPIV_PORT_WWN = "config.npivPortWorldWideName";
   private static final String VM_PROPERTY_FTROLE = "config.ftInfo.role";

   private static final Log _logger = LogFactory.getLog(VmListPropertyProviderAdapter.class);

   public VmListPropertyProviderAdapter(DataServiceExtensionRegistry registry) {
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * This method returns information about the provided Type of objects and
    * their derived properties
    */
   private TypeInfo[] getProvidedTypeInfos() {

      // Derived properties can be provided for a single data type - VirtualMachine objects
      TypeInfo ti = new TypeInfo();

      ti.type = VirtualMachine.class.getSimpleName();
      // This list must match the propertyName values in derivedProperties below; adding a property
      // means updating both.
      ti.properties = new String[] { EFFECTIVE_GUEST_OS_FAMILY,
            NPIV_NODE_WWN,
            NPIV_PORT_WWN,
            IS_VM_PRIMARY_OR_NORMAL };

      DerivedPropertyInfo effectiveGuestOsFamilyInfo = new DerivedPropertyInfo();
      effectiveGuestOsFamilyInfo.propertyName = EFFECTIVE_GUEST_OS_FAMILY;
      // These are the keys computeEffectiveGuestOsFamily reads from the source map; a key left out
      // here would always read as null there.
      effectiveGuestOsFamilyInfo.sourcePropertyNames = new String[] {
            VM_PROPERTY_GUEST_FAMILY, VM_IS_TEMPLATE, VM_PROPERTY_CONFIG_GUEST_ID };

      DerivedPropertyInfo npivNodeWwnInfo = new DerivedPropertyInfo();
      npivNodeWwnInfo.propertyName = NPIV_NODE_WWN;
      npivNodeWwnInfo.sourcePropertyNames = new String[] {
            VM_PROPERTY_NPIV_NODE_WWN };

      DerivedPropertyInfo npivPortWwnInfo = new DerivedPropertyInfo();
      npivPortWwnInfo.propertyName = NPIV_PORT_WWN;
      npivPortWwnInfo.sourcePropertyNames = new String[] {
            VM_PROPERTY_NPIV_PORT_WWN };
      
      DerivedPropertyInfo isPrimaryOrNormal = new DerivedPropertyInfo();
      isPrimaryOrNormal.propertyName = IS_VM_PRIMARY_OR_NORMAL;
      isPrimaryOrNormal.sourcePropertyNames = new String[] {
            VM_PROPERTY_FTROLE };

      ti.derivedProperties = new DerivedPropertyInfo[] { effectiveGuestOsFamilyInfo,
            npivNodeWwnInfo, npivPortWwnInfo, isPrimaryOrNormal };

      return new TypeInfo[] { ti };
   }

   /**
    * Converting the given object properties to derived properties in the following way:
    *
    * <ul>
    * <li>Extracting the source property values of each resource object from the
    * derived property data of the input {@link PropertyRequestSpec}</li>
    * <li>Transform values into the requested derived properties</li>
    * <li>Return one result item per resource object that has source values</li>
    * </ul>
    *
    * @param propertyRequest {@link PropertyRequestSpec}
    * @return {@link ResultSet}
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {

      // Validate.notNull throws NullPointerException on a null request.
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      Set<String> reqPropSet = new HashSet<String>();

      // Names from all specs are merged into one set, so a duplicate name is still computed only
      // once per object.
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      ResultSet resultSet = new ResultSet();

      List<ResultItem> resultItems = new ArrayList<>();

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;

      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData
            .getSourcePropertyValuesByObject();

      for (Object obj : objects) {
         // Objects with no source values are left out, so the result can hold fewer items than the
         // request has objects.
         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(obj);

         if (sourcePropertyValuesMap != null) {
            ResultItem resItem = new ResultItem();

            resItem.resourceObject = obj;

            PropertyValue[] computedValues = computeResultSet(reqPropSet,
                  sourcePropertyValuesMap, resItem.resourceObject);
            resItem.properties = computedValues;
            resultItems.add(resItem);
         }
      }

      resultSet.items = resultItems.toArray(new ResultItem[resultItems
            .size()]);

      return resultSet;
   }

   /**
    * Provide the derived properties for each resource object according to the
    * required ones.
    *
    * @param reqProps
    * @param propertyValuesMap
    * @param resourceObject
    */
   private PropertyValue[] computeResultSet(Set<String> reqProps,
         Map<String, Object> propertyValuesMap,
         Object resourceObject) {
      // Values are appended in this fixed order, not in request order. Requested names that are
      // not among the four produce nothing.
      ArrayList<PropertyValue> results = new ArrayList<>();
      if (reqProps.contains(EFFECTIVE_GUEST_OS_FAMILY)) {
         computeEffectiveGuestOsFamily(propertyValuesMap, results,
               resourceObject);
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

      // Returns an empty array when none of the four derived properties was requested.
      return results.toArray(new PropertyValue[0]);
   }
   
   private void computeIsPrimaryOrNormal(
         Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results,
         Object resourceObject) {
      // A missing FT role means the VM is not in a fault tolerance pair, so the property defaults
      // to true.
      Integer ftRole = (Integer) propertyValuesMap
            .get(VM_PROPERTY_FTROLE);
      
      // if no ftinfo is presented - allow the action for this vm
      boolean result = true;
      if (ftRole != null) {
         // check if this vm is primary of ft pair
         result = ftRole <= 1;
      }
      results.add(createPropValue(IS_VM_PRIMARY_OR_NORMAL, Boolean.valueOf(result), resourceObject));
   }

   /**
    * Compute the NPIV node overall WWN as String array for the current VM.
    *
    * @param propertyValuesMap
    * @param propValues
    * @param resourceObject
    */
   private void computeNpivNodeWwn(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {
      // A null value is passed to the formatter unchanged; the derived property is always added,
      // whatever that call returns.
      long[] rawNpivNodeWwn =
            (long[]) propertyValuesMap.get(VM_PROPERTY_NPIV_NODE_WWN);
      String[] npivNodeWwn =
            Util.formatAsHexStringArray(rawNpivNodeWwn);
      propValues.add(createPropValue(NPIV_NODE_WWN, npivNodeWwn, resourceObject));
   }

   /**
    * Compute the NPIV port overall WWN as String array for the current VM.
    *
    * @param propertyValuesMap
    * @param propValues
    * @param resourceObject
    */
   private void computeNpivPortWwn(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {
      long[] rawNpivPortWwn =
            (long[]) propertyValuesMap.get(VM_PROPERTY_NPIV_PORT_WWN);
      String[] npivPortWwn =
            Util.formatAsHexStringArray(rawNpivPortWwn);
      propValues.add(createPropValue(NPIV_PORT_WWN, npivPortWwn, resourceObject));
   }

   /**
    * Compute the effective guest OS family for the current VM.
    *
    * @param propertyValuesMap
    * @param propValues
    * @param resourceObject
    */
   private void computeEffectiveGuestOsFamily(
         Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {

      // Stage 1: If guest.guestFamily is set, prefer it
      String guestFamilyFromGuestInfo =
            (String) propertyValuesMap.get(VM_PROPERTY_GUEST_FAMILY);
      // An empty family string counts as unset and falls through to the later stages.
      if (StringUtils.isNotEmpty(guestFamilyFromGuestInfo)) {
         propValues.add(createPropValue(EFFECTIVE_GUEST_OS_FAMILY,
               guestFamilyFromGuestInfo, resourceObject));
         return;
      }

      // Stage 2: If VM or template
      Boolean isTempalte =
            (Boolean) propertyValuesMap.get(VM_IS_TEMPLATE);
      // Boolean.TRUE.equals treats a missing template flag as "not a template", so such VMs go on
      // to the config option lookup.
      if (Boolean.TRUE.equals(isTempalte)) {
         // Template with unknown OS
         propValues.add(createPropValue(EFFECTIVE_GUEST_OS_FAMILY,
               null, resourceObject));
         return;
      }

      // Stage 3: Deduce it from the compatibility host's capabilities
      ConfigOption configOption = null;
      try {
         // The cast is inside the try, so a resource object that is not a ManagedObjectReference
         // is logged and gets a null family instead of failing the whole request.
         configOption =
               Util.getVmConfigOption((ManagedObjectReference) resourceObject);
      } catch (Exception e) {
         // The failure is swallowed so that one VM's lookup error does not abort the result for
         // the other objects in the same request.
         _logger.error("Error retrieveing vm config options.", e);
      }
      if (configOption == null) {
         propValues.add(createPropValue(EFFECTIVE_GUEST_OS_FAMILY,
               null, resourceObject));
         return;
      }

      // If there is only a single possible family, return it.
      if (configOption.guestOSDescriptor.length == 1) {
         propValues.add(createPropValue(
               EFFECTIVE_GUEST_OS_FAMILY,
               configOption.guestOSDescriptor[0].family,
               resourceObject));
         return;
      }

      // If there are many, try to return it based on config.guestId.
      String guestId = (String) propertyValuesMap
            .get(VM_PROPERTY_CONFIG_GUEST_ID);
      if (StringUtils.isEmpty(guestId)) {
         // No config.guestId. Giving up.
         propValues.add(createPropValue(EFFECTIVE_GUEST_OS_FAMILY,
               null, resourceObject));
         return;
      }

      GuestOsDescriptor[] guestOsDescriptors =
            configOption.guestOSDescriptor;
      // The family may still be null here if guestId is not among the host's descriptors.
      String guestFamily =
            getGuestFamilyByGuestId(guestOsDescriptors, guestId);
      propValues.add(createPropValue(EFFECTIVE_GUEST_OS_FAMILY,
            guestFamily, resourceObject));
   }

   private static PropertyValue createPropValue(String name, Object value,
         Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      // Each value is tied to the object it was computed for, which is the same object as the
      // enclosing ResultItem.
      propValue.resourceObject = provider;
      return propValue;
   }

   /**
    * Retrieves the guest family from a list of families by finding it based on
    * a guestId
    *
    * @param guestOsDescriptors
    * @param guestId
    */
   private static String getGuestFamilyByGuestId(
         GuestOsDescriptor[] guestOsDescriptors,
         String guestId) {
      // The first descriptor with an exactly matching id wins. The comparison is case-sensitive,
      // and the method returns null when nothing matches.
      for (GuestOsDescriptor guestOsDescriptor : guestOsDescriptors) {
         if (guestId.equals(guestOsDescriptor.id)) {
            return guestOsDescriptor.family;
         }
      }
      return null;
   }
}

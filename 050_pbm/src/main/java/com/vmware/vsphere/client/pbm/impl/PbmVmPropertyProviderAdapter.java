/*
 * Computes two derived VirtualMachine properties, an extended compliance status and a display
 * label, from three PBM properties that the data service provides. The constructor registers the
 * adapter for those two names. getProperties then gathers the requested names, queries the
 * underlying PBM properties for the same objects, and builds one result item per returned item
 * holding only the derived values that were asked for. The status is outOfDate when the profile
 * mismatch flag is set, and the label adds the formatted last-check date when one is present.
 */
package com.vmware.vsphere.client.pbm.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.pbm.util.PbmUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PbmVmPropertyProviderAdapter implements PropertyProviderAdapter {

   /**
    * Names this adapter publishes on VirtualMachine; the three constants that follow are the
    * source properties it reads from the data service.
    */
   private static final String VM_COMPL_STATUS_EX = "pbmStorageComplStatusEx";
   private static final String VM_COMPL_STATUS_LABEL = "pbmStorageComplStatusLabel";

   private static final String VM_PROF_COMPL_STATUS_PROP = "pbm:storProfComplStatus";
   private static final String VM_PROF_MISMATCH_PROP = "pbm:profileMismatch";
   private static final String VM_PROF_LAST_CHECKED_PROP = "pbm:storageComplianceCheckDate";

   /**
    * Status reported when the profile mismatch flag is true; it is also the suffix of its
    * localization key, complianceStatus.outOfDate.
    */
   private static final String OUT_OF_DATE_STATUS = "outOfDate";
   
   private final DataService _dataService;
   
   public PbmVmPropertyProviderAdapter(DataServiceExtensionRegistry dataServiceExtensionRegistry,
         DataService dataService) {
      // Register this data adapter type
      dataServiceExtensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   private TypeInfo[] getProvidedTypeInfos() {
		final TypeInfo info = new TypeInfo();
		info.type = VirtualMachine.class.getSimpleName();
		info.properties = new String[] { VM_COMPL_STATUS_EX,
		      VM_COMPL_STATUS_LABEL };

      final TypeInfo[] infos = { info };
      return infos;
   }
	
   @Override
   public ResultSet getProperties(PropertyRequestSpec request) {
      ValidationUtil.paramsNotNull(request);
      ResultSet resultSet = null;

      Object[] objects = request.objects;
      PropertySpec[] propertySpecs = request.properties;

      // Get all requested properties
      Set<String> requestedProperties = new HashSet<String>();
      // Names from all property specs are merged into one set, so duplicates across specs collapse
      // and the objects are queried once for the union.
      for (PropertySpec propertySpec : propertySpecs) {
         for (String propertyName : propertySpec.propertyNames) {
            requestedProperties.add(propertyName);
         }
      }

      // Build the query spec to retrieve the required data
      QuerySpec querySpec = QueryUtil.buildQuerySpec(objects,
            getRequestedQueryProps(requestedProperties));

      ResultSet result = null;
      try {
         // Any exception from the query becomes a result that carries only the error.
         result = QueryUtil.getData(_dataService, querySpec);
      } catch (Exception e) {
         return createErrorResult(e);
      }

      resultSet = new ResultSet();
      // An error reported inside the query result is passed on, and its items are still processed.
      resultSet.error = result.error;

      ResultItem[] resultItems = new ResultItem[result.items.length];
      int index = 0;
      // Items keep their input order and resource objects; only their properties are replaced by
      // the derived values.
      for (ResultItem item : result.items) {
         PropertyValue[] processedProperties = processResultSet(
               requestedProperties, item);
         ResultItem processedItem = new ResultItem();
         processedItem.resourceObject = item.resourceObject;
         resultItems[index] = processedItem;
         processedItem.properties = processedProperties;
         index++;
      }
      resultSet.items = resultItems;
      return resultSet;
   }

   private String[] getRequestedQueryProps(Set<String> requestedProperties) {
      // Either derived property needs all three sources: the status uses the mismatch flag and the
      // compliance status, and the label also uses the last-check date.
      if (requestedProperties.contains(VM_COMPL_STATUS_EX) ||
            requestedProperties.contains(VM_COMPL_STATUS_LABEL)) {
         // Get the last compliance check date in order to show as well the date when the 
         // compliance status text is shown
         return new String[]{
            VM_PROF_COMPL_STATUS_PROP, 
            VM_PROF_MISMATCH_PROP,
            VM_PROF_LAST_CHECKED_PROP};
      }
      return new String[0];
   }

   private PropertyValue[] processResultSet(Set<String> requestedProperties,
         ResultItem item) {
      List<PropertyValue> processedProperties = new ArrayList<PropertyValue>();

      // Computed once per item and reused by both outputs, so the label describes the same status
      // value as pbmStorageComplStatusEx.
      String complStatusEx = getComplStatusEx(item);

      if (requestedProperties.contains(VM_COMPL_STATUS_EX)) {
         // complianceStatusExtended
         PropertyValue complStatusExProp = createPropValue(
               VM_COMPL_STATUS_EX, complStatusEx, item.resourceObject);
         processedProperties.add(complStatusExProp);
      }

      if (requestedProperties.contains(VM_COMPL_STATUS_LABEL)) {
         String complStatusText = getLocalizedComplStatusEx(complStatusEx);
         Object lastChecked = getPropertyValue(item,
               VM_PROF_LAST_CHECKED_PROP);
         // Example: status compliant plus a last-check date produces the
         // complianceStatusAndLastChecked.format text filled with the localized status and the
         // formatted date; with no date, or an empty formatted string, the plain localized status
         // is used.
         if (lastChecked != null) {
            String dateString = FormatUtil
                  .getDateTimeFormatted(lastChecked);
            if (dateString != null && dateString.length() > 0) {
               complStatusText = PbmUtil.getLocalizedString(
                     "complianceStatusAndLastChecked.format",
                     complStatusText,
                     dateString);
            }
         }
         //complianceStatusText
         PropertyValue complStatusText2Prop = createPropValue(
               VM_COMPL_STATUS_LABEL, complStatusText, item.resourceObject);
         processedProperties.add(complStatusText2Prop);
      }

      return processedProperties.toArray(new PropertyValue[0]);
   }

   private static String getComplStatusEx(ResultItem item) {
      // It is "outOfDate" (out of date) when a change has been made to any of
      // its replica or storage profiles after the last compliance check.
      // Otherwise, the result is the compliance status from the last check.
      String complStatusEx = "";
      // A null flag, meaning the property is absent, counts as no mismatch. Example: flag true
      // with status compliant gives outOfDate; flag false gives compliant; flag false with no
      // status gives null.
      Boolean profileMismatch = getPropertyValue(item, VM_PROF_MISMATCH_PROP);
      if (profileMismatch != null && profileMismatch) {
         complStatusEx = OUT_OF_DATE_STATUS;
      } else {
         complStatusEx = getPropertyValue(item, VM_PROF_COMPL_STATUS_PROP);
      }
      return complStatusEx;
   }

   private static String getLocalizedComplStatusEx(String complStatusEx) {
      // A null or empty status maps to the complianceStatus.none key; any other value is appended
      // to complianceStatus. to form the key.
      if (complStatusEx == null || "".equals(complStatusEx)) {
         return PbmUtil.getLocalizedString("complianceStatus.none");
      }
      return PbmUtil
            .getLocalizedString("complianceStatus." + complStatusEx);
   }

   @SuppressWarnings("unchecked")
   private static <T> T getPropertyValue(ResultItem item,
         String propertyName) {
      // Linear scan that returns the first property with that name, or null if there is none;
      // because of the unchecked cast, a value of another type fails with ClassCastException in
      // the caller.
      for (PropertyValue propertyValue : item.properties) {
         if (propertyValue.propertyName.equals(propertyName)) {
            return (T) propertyValue.value;
         }
      }
      return null;
   }

   private ResultSet createErrorResult(Exception e) {
      ResultSet resultSet = new ResultSet();
      resultSet.error = e;
      return resultSet;
   }

   private PropertyValue createPropValue(String propertyName, Object propertyValue,
         Object resourceObject) {
      PropertyValue pv = new PropertyValue();
      pv.propertyName = propertyName;
      pv.value = propertyValue;
      pv.resourceObject = resourceObject;
      return pv;
   }
}

/*
 * Computes three list columns for hosts: memory usage percent, CPU usage percent and a localized
 * state label. Each is derived from other host properties that the data service fetches first.
 * initialize registers the adapter with the extension registry and declares, for each column, the
 * source properties it depends on. The service then calls getProperties with those source values
 * grouped per object. For each object that has source values, getProperties runs only the
 * requested calculations, and each one appends a single PropertyValue. Missing numeric sources
 * count as zero and a missing maintenance flag counts as false.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.ComputedPropertyInfo;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.host.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostListPropertyProviderAdapter implements
      DerivedPropertyProviderAdapter {
   private static final String HOST_MEM_USAGE = "memoryUsage"; // in%

   private static final String HOST_CPU_USAGE = "cpuUsage"; // in%

   private static final String HOST_STATE_LABEL = "stateLabel"; // localized

   private static final String OVERALL_CPU_USAGE = "summary.quickStats.overallCpuUsage"; // in MHz

   private static final String NUMBER_OF_CPU_CORES = "hardware.cpuInfo.numCpuCores";

   private static final String CPU_HZ = "hardware.cpuInfo.hz";

   private static final String OVERALL_MEM_USAGE = "summary.quickStats.overallMemoryUsage"; // in MB

   private static final String MEM_SIZE = "hardware.memorySize"; // in bytes

   private static final String CONN_STATE = "runtime.connectionState";

   private static final String MAINTENANCE_MODE = "runtime.inMaintenanceMode";

   /**
    * Appears only among the component properties of the state label; the label is actually
    * computed from MAINTENANCE_MODE, the key named in the derived-property declaration.
    */
   private static final String MAINTENANCE_MODE_AS_STRING = "inMaintenanceModeString";

   private static final String POWER_STATE = "runtime.powerState";

   private final DataServiceExtensionRegistry _extensionRegistry;

   public HostListPropertyProviderAdapter(
         DataServiceExtensionRegistry extensionRegistry) {
      _extensionRegistry = extensionRegistry;
   }

   public void initialize() {
      _extensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = HostSystem.class.getSimpleName();
      ti.properties = new String[] { HOST_MEM_USAGE, HOST_CPU_USAGE,
            HOST_STATE_LABEL };
      ti.computedProperties = new ComputedPropertyInfo[] {
            createComputedPropertyInfo(HOST_MEM_USAGE, new String[] {
                  OVERALL_MEM_USAGE, MEM_SIZE }),
            createComputedPropertyInfo(HOST_CPU_USAGE, new String[] {
                  OVERALL_CPU_USAGE, NUMBER_OF_CPU_CORES, CPU_HZ }),
            createComputedPropertyInfo(HOST_STATE_LABEL, new String[] {
                  CONN_STATE, MAINTENANCE_MODE_AS_STRING, POWER_STATE }) };

      // These source names are the keys the process methods read from each object's source-value
      // map.
      ti.derivedProperties = new DerivedPropertyInfo[] {
            createDerivedPropertyInfo(HOST_MEM_USAGE, new String[] {
                  OVERALL_MEM_USAGE, MEM_SIZE }),
            createDerivedPropertyInfo(HOST_CPU_USAGE, new String[] {
                  OVERALL_CPU_USAGE, NUMBER_OF_CPU_CORES, CPU_HZ }),
            createDerivedPropertyInfo(HOST_STATE_LABEL, new String[] {
                  CONN_STATE, MAINTENANCE_MODE, POWER_STATE }) };

      return new TypeInfo[] { ti };
   }

   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {

      ValidationUtil.paramsNotNull(propertyRequest);
      Object[] objects = propertyRequest.objects;
      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      PropertySpec[] properties = propertyRequest.properties;

      // Union of names across every spec, so a name requested in any spec is computed once per
      // object.
      Set<String> reqPropSet = new HashSet<String>();
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData
            .getSourcePropertyValuesByObject();

      // Source values are looked up with the request object itself as the key.
      for (Object obj : objects) {
         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues
               .get(obj);
         // Objects without source values get no result item at all, rather than an item with empty
         // properties.
         if (sourcePropertyValuesMap != null) {
            ResultItem resItem = new ResultItem();
            resItem.resourceObject = obj;

            PropertyValue[] computedValues = processResultSet(reqPropSet,
                  sourcePropertyValuesMap, resItem.resourceObject);
            resItem.properties = computedValues;
            resultItems.add(resItem);
         }
      }

      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   private PropertyValue[] processResultSet(Set<String> reqProps,
         Map<String, Object> propertyValuesMap, Object resourceObject) {
      ArrayList<PropertyValue> results = new ArrayList<PropertyValue>();

      if (reqProps.contains(HOST_MEM_USAGE)) {
         processMemoryUsage(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(HOST_CPU_USAGE)) {
         processCpuUsage(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(HOST_STATE_LABEL)) {
         processStateLabel(propertyValuesMap, results, resourceObject);
      }

      // Values come out in the order memory, CPU, state, each present only if requested.
      return results.toArray(new PropertyValue[] {});
   }

   private void processMemoryUsage(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {
      int overall = 0;
      long memSize = 0;

      Number overallProp = getPropertyValue(propertyValuesMap,
            OVERALL_MEM_USAGE);
      if (overallProp != null) {
         overall = overallProp.intValue();
      }

      Number memProp = getPropertyValue(propertyValuesMap, MEM_SIZE);
      if (memProp != null) {
         memSize = memProp.longValue();
      }

      // If either source is missing or zero, 0 is reported instead of dividing; a zero usage would
      // give 0 anyway.
      if (memSize == 0 || overall == 0) {
         propValues.add(createPropValue(HOST_MEM_USAGE, 0, resourceObject));
      } else {
         // Usage is in MB and memory size in bytes, so the size is turned into MB by integer
         // division by 1024*1024 and the percentage truncated toward zero. Example: 4096 MB used
         // of 17179869184 bytes gives 409600 / 16384 = 25.
         BigDecimal num = new BigDecimal(overall * 100);
         BigDecimal den = new BigDecimal(memSize / (1024 * 1024));
         BigDecimal percent = num.divideToIntegralValue(den);
         long result = percent.longValue();
         propValues.add(createPropValue(HOST_MEM_USAGE, result, resourceObject));
      }
   }

   private void processCpuUsage(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {
      int overall = 0, numCpu = 0;
      long cpuhz = 0;

      Number overallProp = getPropertyValue(propertyValuesMap,
            OVERALL_CPU_USAGE);
      if (overallProp != null) {
         overall = overallProp.intValue();
      }

      Number numProp = getPropertyValue(propertyValuesMap, NUMBER_OF_CPU_CORES);
      if (numProp != null) {
         numCpu = numProp.intValue();
      }

      Number cpuProp = getPropertyValue(propertyValuesMap, CPU_HZ);
      if (cpuProp != null) {
         cpuhz = cpuProp.longValue();
      }

      // Zero cores or zero clock speed would make the capacity zero, so 0 is reported instead;
      // zero usage still goes through the division and yields 0.
      if (numCpu == 0 || cpuhz == 0) {
         propValues.add(createPropValue(HOST_CPU_USAGE, 0, resourceObject));
      } else {
         // Capacity in MHz is cores times Hz divided by 1000000, computed as a long because cpuhz
         // is long. Example: 6000 MHz used on 4 cores at 2500000000 Hz gives 600000 / 10000 = 60,
         // and a fraction such as 59.9 truncates to 59.
         BigDecimal num = new BigDecimal(overall * 100);
         BigDecimal den = new BigDecimal((numCpu * cpuhz) / 1000000L);
         BigDecimal percent = num.divideToIntegralValue(den);
         long result = percent.longValue();
         propValues.add(createPropValue(HOST_CPU_USAGE, result, resourceObject));
      }
   }

   private void processStateLabel(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> propValues, Object resourceObject) {
      HostSystem.ConnectionState conn = getPropertyValue(propertyValuesMap, CONN_STATE);
      Boolean maintenanceMode = getPropertyValue(propertyValuesMap,
            MAINTENANCE_MODE);
      if (maintenanceMode == null) {
         maintenanceMode = Boolean.FALSE;
      }
      HostSystem.PowerState power = getPropertyValue(propertyValuesMap, POWER_STATE);

      // Checks run in priority order: disconnected wins over any power state, standby wins over
      // connected, and maintenance mode only matters for a connected host. equals is called on the
      // constants, so a null connection or power state simply falls through.
      if (HostSystem.ConnectionState.disconnected.equals(conn)) {
         propValues.add(createPropValue(HOST_STATE_LABEL, Util
               .getLocalizedString("hostState.disconnected"), resourceObject));
      } else if (HostSystem.PowerState.standBy.equals(power)) {
         propValues.add(createPropValue(HOST_STATE_LABEL, Util
               .getLocalizedString("hostState.standBy"), resourceObject));
      } else if (HostSystem.ConnectionState.connected.equals(conn)) {
         if (maintenanceMode) {
            propValues.add(createPropValue(HOST_STATE_LABEL, Util
                  .getLocalizedString("hostState.inMaintenance"),
                  resourceObject));
         } else {
            propValues.add(createPropValue(HOST_STATE_LABEL, Util
                  .getLocalizedString("hostState.connected"), resourceObject));
         }
      } else if (HostSystem.ConnectionState.notResponding.equals(conn)) {
         propValues.add(createPropValue(HOST_STATE_LABEL, Util
               .getLocalizedString("hostState.notResponding"), resourceObject));
      } else {
         // Any other combination, including no connection state at all, gets an empty label.
         propValues.add(createPropValue(HOST_STATE_LABEL, "", resourceObject));
      }
   }

   /**
    * Unchecked cast to the caller's target type; a missing key gives null, and a value of another
    * type fails with ClassCastException at the caller's assignment.
    */
   private static <T> T getPropertyValue(
         Map<String, Object> propertyValuesMap, String propName) {
      T propValue = (T) propertyValuesMap.get(propName);
      return propValue;
   }

   /**
    * provider becomes the value's resourceObject, tying each value to the object it was computed
    * for.
    */
   private PropertyValue createPropValue(String name, Object value,
         Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;
      return propValue;
   }

   private ComputedPropertyInfo createComputedPropertyInfo(String propName,
         String[] componentProps) {
      ComputedPropertyInfo propInfo = new ComputedPropertyInfo();
      propInfo.propertyName = propName;
      propInfo.componentProperties = componentProps;
      return propInfo;
   }

   private DerivedPropertyInfo createDerivedPropertyInfo(String _propName,
         String[] _sourcePropNames) {
      DerivedPropertyInfo derivedInfo = new DerivedPropertyInfo();
      derivedInfo.propertyName = _propName;
      derivedInfo.sourcePropertyNames = _sourcePropNames;
      return derivedInfo;
   }
}

/*
 * Turns raw host hardware health data into the view models of a host hardware health page: numeric
 * sensors, storage sensors, DPU sensors, the system event log, the sfcbd watchdog service and
 * chassis identity. createHostCimData is the entry point. It builds the event log first, filling a
 * per-sensor-number event count map, and sensor building then reads that map and the finished log
 * so each sensor carries its own event count and entries. Unit names are lowercased and mapped to
 * key suffixes, which form message keys for CimMessageReader labels. Storage, DPU and event-log
 * building each catch any exception, log it and return what they had collected.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.impl;

import com.vmware.vim.binding.vim.host.Fru;
import com.vmware.vim.binding.vim.host.HardwareStatusInfo.DpuStatusInfo;
import com.vmware.vim.binding.vim.host.HardwareStatusInfo.Status;
import com.vmware.vim.binding.vim.host.HardwareStatusInfo.StorageStatusInfo;
import com.vmware.vim.binding.vim.host.HealthStatusSystem;
import com.vmware.vim.binding.vim.host.NumericSensorInfo;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vim.binding.vim.host.SystemEventInfo;
import com.vmware.vim.binding.vim.host.SystemIdentificationInfo;
import com.vmware.vim.binding.vim.host.SystemInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.DateParserAndFormatter;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.ChassisData;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.DpuSensorData;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.FieldReplaceableUnit;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.HealthStatus;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.HostCimData;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.HostHardwareHealthData;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.Sensor;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.SensorComparator;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.SensorStatus;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.StorageSensorData;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.SystemEventData;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.reader.CimMessageReader;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details.SensorValueParser;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;
import com.vmware.vsphere.client.h5.host.util.TimeConfigUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless holder of static helpers. The two unit maps are filled once in static initializers and
 * only read afterwards.
 */
public class HostHardwareHealthUtil {

   /**
    * Identifier type keys, compared ignoring case against SystemIdentificationInfo entries in
    * createChassisData.
    */
   private static final String SERVICE_TAG = "ServiceTag";
   private static final String ENCLOSURE_SERIAL_NUMBER = "EnclosureSerialNumberTag";
   private static final String ASSET_TAG = "AssetTag";
   /**
    * Prefix put before the asset tag value in ChassisData.otherInfo.
    */
   private static final String ASSET_TAG_REPORTING_STRING = "Asset Tag: ";
   /**
    * Key of the service looked up in the host ServiceInfo and stored as the sfcbd service of the
    * result.
    */
   private static final String SFCBD_SERVICE_KEY = "sfcbd-watchdog";
   // the sensor name is the part before this sequence
   private static final String NAME_DELIM = "---";
   /**
    * Shown as the sensor id when the sensor reports none.
    */
   private static final String EMPTY_VALUE = "--";
   private static final Log logger = LogFactory.getLog(HostHardwareHealthUtil.class);
   /**
    * Maps a lowercased base unit name to a suffix for "baseunits_" message lookups. Names absent
    * here fall back to "0" in baseUnitsToUI, and names mapped to an empty string produce the bare
    * "baseunits_" key.
    */
   private static final Map<String, String> baseUnitsMap = new HashMap<String, String>();
   /**
    * Maps a lowercased rate unit name to a suffix for "rateunits_" lookups, with the same "0"
    * fallback for unknown names in rateUnitsToUI.
    */
   private static final Map<String, String> rateUnitsMap = new HashMap<String, String>();
   static {
      // The empty unit name maps to an empty suffix, so a sensor without a base unit looks up
      // "baseunits_".
      baseUnitsMap.put("", "");
      baseUnitsMap.put("degrees c", "2");
      baseUnitsMap.put("degrees f", "3");
      baseUnitsMap.put("degrees k", "4");
      baseUnitsMap.put("volts", "5");
      baseUnitsMap.put("amps", "6");
      baseUnitsMap.put("watts", "7");
      baseUnitsMap.put("rpm", "19");
      baseUnitsMap.put("joules", "8");
      baseUnitsMap.put("coulombs", "9");
      baseUnitsMap.put("va", "10");
      baseUnitsMap.put("percentage", "65");
      baseUnitsMap.put("nits", "11");
      baseUnitsMap.put("lumen", "12");
      baseUnitsMap.put("lux", "13");
      baseUnitsMap.put("candela", "14");
      baseUnitsMap.put("kpa", "15");
      baseUnitsMap.put("psi", "16");
      baseUnitsMap.put("newton", "17");
      baseUnitsMap.put("cfm", "18");
      baseUnitsMap.put("hz", "20");
      baseUnitsMap.put("microsecond", "");
      baseUnitsMap.put("millisecond", "");
      baseUnitsMap.put("second", "21");
      baseUnitsMap.put("minute", "22");
      baseUnitsMap.put("hour", "23");
      baseUnitsMap.put("day", "24");
      baseUnitsMap.put("week", "25");
      baseUnitsMap.put("mil", "26");
      baseUnitsMap.put("inches", "27");
      baseUnitsMap.put("feet", "28");
      baseUnitsMap.put("cu in", "29");
      baseUnitsMap.put("cu feet", "30");
      baseUnitsMap.put("mm", "");
      baseUnitsMap.put("cm", "");
      baseUnitsMap.put("m", "31");
      baseUnitsMap.put("cu cm", "");
      baseUnitsMap.put("cu m", "33");
      baseUnitsMap.put("liters", "34");
      baseUnitsMap.put("fluid ounce", "35");
      baseUnitsMap.put("radians", "36");
      baseUnitsMap.put("steradians", "37");
      baseUnitsMap.put("revolutions", "38");
      baseUnitsMap.put("cycles", "39");
      baseUnitsMap.put("gravities", "40");
      baseUnitsMap.put("ounce", "41");
      baseUnitsMap.put("pound", "42");
      baseUnitsMap.put("ft-lb", "43");
      baseUnitsMap.put("oz-in", "44");
      baseUnitsMap.put("gauss", "45");
      baseUnitsMap.put("gilberts", "46");
      baseUnitsMap.put("henry", "47");
      baseUnitsMap.put("millihenry", "");
      baseUnitsMap.put("farad", "48");
      baseUnitsMap.put("microfarad", "");
      baseUnitsMap.put("ohms", "49");
      baseUnitsMap.put("siemens", "50");
      baseUnitsMap.put("mole", "51");
      baseUnitsMap.put("becquerel", "52");
      baseUnitsMap.put("ppm", "53");
      baseUnitsMap.put("reserved", "");
      baseUnitsMap.put("decibels", "54");
      baseUnitsMap.put("dba", "55");
      baseUnitsMap.put("dbc", "56");
      baseUnitsMap.put("gray", "57");
      baseUnitsMap.put("sievert", "58");
      baseUnitsMap.put("color temp deg k", "59");
      baseUnitsMap.put("bit", "60");
      baseUnitsMap.put("kilobit", "");
      baseUnitsMap.put("megabit", "");
      baseUnitsMap.put("gigabit", "");
      baseUnitsMap.put("byte", "61");
      baseUnitsMap.put("kilobyte", "");
      baseUnitsMap.put("megabyte", "");
      baseUnitsMap.put("gigabyte", "");
      baseUnitsMap.put("word", "62");
      baseUnitsMap.put("dword", "63");
      baseUnitsMap.put("qword", "64");
      baseUnitsMap.put("line", "");
      baseUnitsMap.put("hit", "");
      baseUnitsMap.put("miss", "");
      baseUnitsMap.put("retry", "");
      baseUnitsMap.put("reset", "");
      baseUnitsMap.put("overflow", "");
      baseUnitsMap.put("underrun", "");
      baseUnitsMap.put("collision", "");
      baseUnitsMap.put("packets", "");
      baseUnitsMap.put("messages", "");
      baseUnitsMap.put("characters", "");
      baseUnitsMap.put("error", "");
      baseUnitsMap.put("correctable error", "");
      baseUnitsMap.put("uncorrectable error", "");
   }

   static {
      rateUnitsMap.put("", "");
      rateUnitsMap.put("per microsecond", "1");
      rateUnitsMap.put("per millisecond", "2");
      rateUnitsMap.put("per second", "3");
      rateUnitsMap.put("per minute", "4");
      rateUnitsMap.put("per hour", "5");
      rateUnitsMap.put("per day", "6");
      rateUnitsMap.put("per week", "7");
      rateUnitsMap.put("per month", "8");
      rateUnitsMap.put("per year", "9");
   }

   /**
    * Create host cim data from host hardware health data
    * 
    * @param hostHardwareHealthData
    *           host hardware health data
    * @return host cim data
    */
   static HostCimData createHostCimData(HostHardwareHealthData hostHardwareHealthData) {
      // Each part of the result is built by its own helper from the matching field of the input,
      // and each helper handles its own failures.
      HostCimData hostCimData = new HostCimData();

      // Create System Event Log
      Map<Long, Long> sensorNumberSelCountMap = new HashMap<Long, Long>();

      // The event log must be built before the sensors. buildSensors reads both the count map
      // filled here and hostCimData.systemEventLog to attach entries to each sensor.
      hostCimData.systemEventLog = createSystemEventLog(hostHardwareHealthData.healthStatusSystem,
            sensorNumberSelCountMap);
      // Create Sensors
      hostCimData.sensors = buildSensors(hostHardwareHealthData, hostCimData, sensorNumberSelCountMap,
            (ManagedObjectReference) hostHardwareHealthData.provider);

      // Create Storage Sensors
      hostCimData.storageSensorsData = buildStorageSensorsData(hostHardwareHealthData.storageStatusInfo);

      // Get SFCBD Service Status
      ServiceInfo services = hostHardwareHealthData.serviceInfo;
      // Stores whatever TimeConfigUtil finds for the sfcbd-watchdog key in the host service info.
      hostCimData.sfcbdService = TimeConfigUtil.getService(services, SFCBD_SERVICE_KEY);

      // Create DPU Sensors
      hostCimData.dpuSensorsData = buildDpuSensorsData(hostHardwareHealthData.dpuStatusInfo);

      return hostCimData;
   }

   /**
    * Builds one row per non-null storage status entry. A missing name or summary becomes the
    * not-available label, and the status key maps Green, Yellow and Red to OK, warning and alert.
    * A null or empty array gives an empty list. An exception ends the loop, is logged, and leaves
    * the rows built so far.
    */
   private static List<StorageSensorData> buildStorageSensorsData(
         StorageStatusInfo[] storageStatusInfo) {
      List<StorageSensorData> storageSensorsData = new ArrayList<StorageSensorData>();

      try {
         if (!ArrayUtils.isEmpty(storageStatusInfo)) {
            for (StorageStatusInfo statusInfo : storageStatusInfo) {
               // Null entries are skipped rather than shown as rows.
               if (statusInfo == null) {
                  continue;
               }

               StorageSensorData storageSensorData = new StorageSensorData();
               storageSensorData.name = getItemLabel(statusInfo.getName());
               storageSensorData.health = getSensorStatus(getStorageSensorsHealth(statusInfo));
               storageSensorData.description = getItemLabel(statusInfo.getStatus().getSummary());

               storageSensorsData.add(storageSensorData);
            }
         }
      } catch (Exception e) {
         logger.error("Can't get storage status info", e);
      }

      return storageSensorsData;
   }

   /**
    * Create chassis data from system info binding from host.
    *
    * @param systemInfo system info
    * @return chassis data
    */
   public static List<ChassisData> createChassisData(SystemInfo systemInfo) {
      // Model and uuid come straight from SystemInfo, and the other identifying entries fill the
      // serial numbers and the asset tag by their type key. When several entries share a key, the
      // last one wins. The result is always a one-element list, which Collections.singletonList
      // makes immutable.
      ChassisData chassisData = new ChassisData();
      chassisData.model = systemInfo.getModel();
      chassisData.tag = systemInfo.getUuid();

      SystemIdentificationInfo[] sysIdentificationInfos = systemInfo.getOtherIdentifyingInfo();
      if (ArrayUtils.isNotEmpty(sysIdentificationInfos)) {
         for (SystemIdentificationInfo sysIdentificationInfo : sysIdentificationInfos) {
            if (ENCLOSURE_SERIAL_NUMBER.equalsIgnoreCase(sysIdentificationInfo.identifierType.getKey())) {
               chassisData.enclosureSerialNumber = sysIdentificationInfo.getIdentifierValue();
            } else if (SERVICE_TAG.equalsIgnoreCase(sysIdentificationInfo.identifierType.getKey())) {
               chassisData.serialNumber = sysIdentificationInfo.getIdentifierValue();
            } else if (ASSET_TAG.equalsIgnoreCase(sysIdentificationInfo.identifierType
                  .getKey())) {
               // For example, an asset tag value X1 is stored as "Asset Tag: X1".
               chassisData.otherInfo = ASSET_TAG_REPORTING_STRING
                     + sysIdentificationInfo.getIdentifierValue();
            }
         }
      }

      return Collections.singletonList(chassisData);
   }

   /**
    * Creates system event log data.
    * 
    * @param healthStatusSystemRef
    *           health status system reference.
    * @param sensorNumberSelCountMap
    *           map of sensor number to event count, filled while reading the log.
    * @return list of system event entries.
    */
   private static List<SystemEventData> createSystemEventLog(ManagedObjectReference healthStatusSystemRef,
      Map<Long, Long> sensorNumberSelCountMap) {

      // Fetches the log through the HealthStatusSystem managed object. Each entry becomes a
      // SystemEventData holding its sel type as id, its message, its parsed timestamp and its
      // sensor number, and entries are counted per sensor number in the caller's map. Any
      // exception, including one from the fetch, is logged and the entries gathered so far are
      // returned; the map keeps the counts made up to that point.
      List<SystemEventData> systemEventLog = new ArrayList<SystemEventData>();
      try {
         HealthStatusSystem healthStatusSystem = (HealthStatusSystem) ManagedObjectUtil
               .getManagedObject(healthStatusSystemRef);

         SystemEventInfo[] hostSystemEventInfo = healthStatusSystem.FetchSystemEventLog();
         if (ArrayUtils.isNotEmpty(hostSystemEventInfo)) {
            for (SystemEventInfo sysEventInfo : hostSystemEventInfo) {
               String id = String.valueOf(sysEventInfo.getSelType());
               String message = sysEventInfo.getMessage();
               String rawTimestamp = sysEventInfo.getWhen();
               Long formattedTimestamp = null;
               // A null or empty raw timestamp leaves the timestamp null instead of being parsed.
               if (StringUtils.isNotEmpty(rawTimestamp)) {
                  formattedTimestamp = new DateParserAndFormatter(rawTimestamp).getTimestamp();
               }

               long sensorNumber = sysEventInfo.getSensorNumber();

               updateSensorNumberSelCount(sensorNumberSelCountMap, sysEventInfo);
               SystemEventData systemEventData = new SystemEventData(id, message, formattedTimestamp,
                     sensorNumber);
               systemEventLog.add(systemEventData);
            }
         }
      } catch (Exception e) {
         logger.error("Can't get system event log data", e);
      }

      return systemEventLog;
   }

   /**
    * Increments the count for the entry's sensor number, starting from zero when absent. For
    * example, three entries with sensor number 5 leave {5=3}. Entries with sensor number 0 are
    * counted too.
    */
   private static void updateSensorNumberSelCount(Map<Long, Long> sensorNumberSelCountMap,
         SystemEventInfo sysEventInfo) {
      Long sensorNumber = sysEventInfo.getSensorNumber();
      Long sensorNumberSelCount = sensorNumberSelCountMap.get(sensorNumber);

      if (sensorNumberSelCount == null) {
         sensorNumberSelCount = 0L;
      }

      sensorNumberSelCount++;

      sensorNumberSelCountMap.put(sensorNumber, sensorNumberSelCount);
   }

   /**
    * Flattens the sensors of every non-null DPU into one list and skips DPUs without sensors. The
    * reading is the reading text, a space, then the units, so "42" and "C" give "42 C". The
    * timestamp is the Calendar time in milliseconds. Any exception is logged and the sensors built
    * so far are returned.
    */
   private static List<DpuSensorData> buildDpuSensorsData(DpuStatusInfo[] dpuStatusInfo) {
      List<DpuSensorData> dpuSensorsData = new ArrayList<DpuSensorData>();

      try {
         if (ArrayUtils.isEmpty(dpuStatusInfo)) {
            return dpuSensorsData;
         }

         for (DpuStatusInfo statusInfo : dpuStatusInfo) {
            if (statusInfo == null) {
               continue;
            }

            DpuStatusInfo.OperationalInfo[] dpuOpInfoItems = statusInfo.getSensors();
            if (ArrayUtils.isEmpty(dpuOpInfoItems)) {
               continue;
            }

            for (DpuStatusInfo.OperationalInfo dpuOpInfo : dpuOpInfoItems) {
               DpuSensorData dpuSensorData = new DpuSensorData();

               // A DPU sensor without an id is shown with the not-available label.
               dpuSensorData.name = getItemLabel(dpuOpInfo.sensorId);
               dpuSensorData.status = getSensorStatus(getDpuHealthStatus(dpuOpInfo.getHealthState()
                     .getKey()));
               dpuSensorData.reading = dpuOpInfo.getReading().concat(" ").concat(dpuOpInfo.units);
               dpuSensorData.timestamp = dpuOpInfo.getTimeStamp().getTimeInMillis();

               dpuSensorsData.add(dpuSensorData);
            }
         }
      } catch (Exception e) {
         logger.error("Can't get dpu status info", e);
      }

      return dpuSensorsData;
   }

   /**
    * Returns null, not an empty list, when there are no numeric sensors, and then leaves the
    * counts in hostCimData untouched. For each sensor it fills the display fields and adds to the
    * counters and the alerts-and-warnings list held by hostCimData, so it should run once per
    * HostCimData. It relies on hostCimData.systemEventLog already being set.
    */
   private static List<Sensor> buildSensors(HostHardwareHealthData hostHardwareHealthData,
      HostCimData hostCimData, Map<Long, Long> sensorNumberSelCountMap, ManagedObjectReference hostRef) {
      List<Sensor> sensors = null;

      // Decides whether the sensor's own sensor number can be used or whether it must be taken
      // from the sensor id; see getSensorNumber.
      boolean is66VcOrLater = VcServiceUtil.is66VcOrLaterByServerGuid(hostRef.getServerGuid());
      NumericSensorInfo[] numericSensorsInfo = hostHardwareHealthData.numericSensorsInfo;
      if (ArrayUtils.isNotEmpty(numericSensorsInfo)) {
         sensors = new ArrayList<Sensor>(numericSensorsInfo.length);
         int id = 0;

         for (NumericSensorInfo sensorInfo : numericSensorsInfo) {
            Sensor sensor = new Sensor();

            // Ids follow the input order and are assigned before sorting, so after the sort they
            // are no longer in sequence.
            sensor.id = Integer.toString(id);
            sensor.sensorId = sensorInfo.getId() != null ? sensorInfo.getId() : EMPTY_VALUE;
            sensor.sensorType = StringUtils.capitalize(sensorInfo.getSensorType());
            String name = sensorInfo.getName();
            // For example, "System Board 1 Temp --- extra" becomes "System Board 1 Temp". Names
            // without the delimiter are kept as they are, untrimmed.
            if (name.contains(NAME_DELIM)) {
               String[] nameArr = name.split(NAME_DELIM);
               name = nameArr[0].trim();
            }

            sensor.name = name;
            sensor.healthStatus = getHealthState(sensorInfo);
            String reading = Long.valueOf(sensorInfo.getCurrentReading()).toString();
            // The raw unit name goes through the map to a key and then to a localized label. For
            // example, "Volts" is lowercased to "volts", and its key is looked up as "baseunits_"
            // plus that key.
            String baseUnit = parseBaseUnitLabel(baseUnitsToUI(sensorInfo.getBaseUnits()));
            String rateUnit = parseRateUnitLabel(rateUnitsToUI(sensorInfo.getRateUnits()));
            // The unit modifier is passed as text and is applied to the raw reading by
            // SensorValueParser inside convertValue.
            String modifier = Integer.valueOf(sensorInfo.getUnitModifier()).toString();
            sensor.reading = convertValue(reading, baseUnit, rateUnit, modifier);

            String timestamp = sensorInfo.getTimeStamp();
            if (timestamp != null) {
               sensor.timestamp = new DateParserAndFormatter(sensorInfo.getTimeStamp()).getTimestamp();
            }
            // The count comes from the map filled by createSystemEventLog and the entries from the
            // finished log. Both use the same sensor number.
            sensor.selEntries = getSelEntriesCount(sensorInfo, sensorNumberSelCountMap, is66VcOrLater);

            String sensorNumber = getSensorNumber(sensorInfo, is66VcOrLater);
            sensor.selEntriesList = getSensorSelEntriesList(hostCimData.systemEventLog, sensorNumber);

            // The raw rate unit name is kept beside the formatted reading only when present.
            if (sensorInfo.getRateUnits() != null) {
               sensor.rateUnits = sensorInfo.getRateUnits();
            }
            // FRU text is set only when the sensor reports a FRU; otherwise sensor.fru keeps its
            // default.
            if (sensorInfo.getFru() != null) {
               FieldReplaceableUnit fru = getSensorFru(sensorInfo);

               sensor.fru = getSensorFruFormatted(fru);
            }

            sensors.add(sensor);

            // Warnings are checked first, so a sensor adds to the alert counter only when it has
            // no warning. Every sensor adds to the total.
            if (sensor.hasWarning()) {
               hostCimData.sensorCounts.warnings++;
            } else if (sensor.hasAlert()) {
               hostCimData.sensorCounts.alerts++;
            }
            hostCimData.sensorCounts.all++;

            // Sensors whose health status is not normal are also listed in alertsAndWarnings,
            // beside the counters.
            if ( !sensor.healthStatus.isNormal()) {
               hostCimData.alertsAndWarnings.add(sensor);
            }

            id++;
         }

         // SensorComparator decides the final order of the returned list.
         Collections.sort(sensors, new SensorComparator());
      }

      return sensors;
   }

   /**
    * Pairs the status key with its message from CimMessageReader. An empty key gets an empty
    * message without a lookup.
    */
   private static SensorStatus getSensorStatus(HealthStatus healthStatus) {
      String statusKey = healthStatus.getStatusKey();
      return new SensorStatus(statusKey, getStatusMessage(statusKey));
   }

   private static String getStatusMessage(String statusKey) {
      return StringUtils.isEmpty(statusKey) ? StringUtils.EMPTY : CimMessageReader.getMessage(statusKey);
   }

   /**
    * Scans the whole log for each sensor and compares the sensor number as text. Entries with
    * sensor number 0 never match, so a sensor whose number falls back to "0" gets an empty list.
    */
   private static List<SystemEventData> getSensorSelEntriesList(List<SystemEventData> hostSelEntries,
         String sensorNumber) {
      List<SystemEventData> allSelEntries = hostSelEntries;

      List<SystemEventData> sensorSelEntries = new ArrayList<SystemEventData>();
      for (SystemEventData sysEventInfo : allSelEntries) {
         if (sysEventInfo.sensorNumber != 0 && sensorNumber.equals(String.valueOf(sysEventInfo.sensorNumber))) {
            sensorSelEntries.add(sysEventInfo);
         }
      }

      return sensorSelEntries;
   }

   /**
    * Parses the sensor number as a Long and looks it up in the count map. A sensor number with no
    * events gives 0.
    */
   private static Long getSelEntriesCount(NumericSensorInfo sensorInfo, Map<Long, Long> sensorNumberSelCountMap,
         boolean is66VcOrLater) {
      String sensorNumber = getSensorNumber(sensorInfo, is66VcOrLater);

      Long selEntriesCount = sensorNumberSelCountMap.get(Long.valueOf(sensorNumber));
      if (selEntriesCount != null) {
         return selEntriesCount;
      }

      return 0L;
   }

   private static String getSensorNumber(NumericSensorInfo sensorInfo, boolean is66VcOrLater) {
      String sensorNumber = "0";

      // otherwise the sensor number is the last dot-separated part of the sensor id
      if (is66VcOrLater && sensorInfo.getSensorNumber() != null) {
         sensorNumber = String.valueOf(sensorInfo.getSensorNumber());
      } else if (sensorInfo.getId() != null) {
         String[] sensorIdParts = sensorInfo.getId().split("\\.");
         if (sensorIdParts.length > 0) {
            sensorNumber = sensorIdParts[sensorIdParts.length - 1];
         }
      }

      return sensorNumber;
   }

   /**
    * Lowercases the name before lookup, so "RPM" and "rpm" map alike. Names not in the map give
    * "0".
    */
   private static String baseUnitsToUI(String unit) {
      String baseUnitKey = baseUnitsMap.get(unit.toLowerCase());
      if (baseUnitKey == null) {
         baseUnitKey = "0";
      }
      return baseUnitKey;
   }

   /**
    * A null rate unit gives an empty key, while an unknown name gives "0". For example, "Per
    * Second" is looked up as "per second".
    */
   private static String rateUnitsToUI(String unit) {
      if (unit == null) {
         return "";
      }

      String rateUnitKey = rateUnitsMap.get(unit.toLowerCase());
      if (rateUnitKey == null) {
         rateUnitKey = "0";
      }
      return rateUnitKey;
   }

   /**
    * A null sensor, state or key gives unknown. Otherwise the key is compared ignoring case with
    * the green, yellow and red names.
    */
   private static HealthStatus getHealthState(NumericSensorInfo sensor) {
      if (sensor == null || sensor.getHealthState() == null || sensor.getHealthState().getKey() == null) {
         return HealthStatus.HEALTH_STATUS_UNKNOWN;
      }
      String healthState = sensor.getHealthState().getKey();
      if (healthState.equalsIgnoreCase(NumericSensorInfo.HealthState.green.name())) {
         return HealthStatus.HEALTH_STATUS_OK;
      } else if (healthState.equalsIgnoreCase(NumericSensorInfo.HealthState.yellow.name())) {
         return HealthStatus.HEALTH_STATUS_WARNING;
      } else if (healthState.equalsIgnoreCase(NumericSensorInfo.HealthState.red.name())) {
         return HealthStatus.HEALTH_STATUS_ALERT;
      } else {
         // gray and unknown ones
         return HealthStatus.HEALTH_STATUS_UNKNOWN;
      }
   }

   /**
    * Applies the same key mapping as getHealthState to a DPU sensor's health state key, compared
    * against the NumericSensorInfo health state names.
    */
   private static HealthStatus getDpuHealthStatus(String healthState) {
      if (healthState.equalsIgnoreCase(NumericSensorInfo.HealthState.green.name())) {
         return HealthStatus.HEALTH_STATUS_OK;
      } else if (healthState.equalsIgnoreCase(NumericSensorInfo.HealthState.yellow.name())) {
         return HealthStatus.HEALTH_STATUS_WARNING;
      } else if (healthState.equalsIgnoreCase(NumericSensorInfo.HealthState.red.name())) {
         return HealthStatus.HEALTH_STATUS_ALERT;
      } else {
         // gray and unknown ones
         return HealthStatus.HEALTH_STATUS_UNKNOWN;
      }
   }

   /**
    * Maps Green, Yellow and Red status keys, ignoring case, to OK, warning and alert. A null info,
    * status or key, or any other key, gives unknown.
    */
   private static HealthStatus getStorageSensorsHealth(StorageStatusInfo statusInfo) {
      String health = null;

      if (statusInfo == null || statusInfo.getStatus() == null || statusInfo.getStatus().getKey() == null) {
         return HealthStatus.HEALTH_STATUS_UNKNOWN;
      }

      health = statusInfo.getStatus().getKey();

      if (health == null) {
         return HealthStatus.HEALTH_STATUS_UNKNOWN;
      }

      if (health.equalsIgnoreCase(Status.Green.name())) {
         return HealthStatus.HEALTH_STATUS_OK;
      } else if (health.equalsIgnoreCase(Status.Yellow.name())) {
         return HealthStatus.HEALTH_STATUS_WARNING;
      } else if (health.equalsIgnoreCase(Status.Red.name())) {
         return HealthStatus.HEALTH_STATUS_ALERT;
      } else {
         // gray and unknown ones
         return HealthStatus.HEALTH_STATUS_UNKNOWN;
      }
   }

   /**
    * Joins the parsed value with the non-empty unit labels, each after one space. For example, a
    * parsed value V with base label "Volts" and an empty rate label gives "V Volts".
    */
   public static String convertValue(String value, String baseUnit, String rateUnit,
      String modifier) {
      String newValue;

      newValue = new SensorValueParser().parseValueWithModifier(value, modifier);

      newValue = newValue
            + (StringUtils.isNotEmpty(baseUnit) ? (" " + baseUnit) : "");
      newValue = newValue
            + (StringUtils.isNotEmpty(rateUnit) ? (" " + rateUnit) : "");

      return newValue;
   }

   /**
    * Label for a base unit key, looked up under "baseunits_" plus the key.
    */
   public static String parseBaseUnitLabel(String value) {
      return CimMessageReader.getName("baseunits_" + value); //$NON-NLS-1$
   }

   /**
    * Label for a rate unit key, looked up under "rateunits_" plus the key.
    */
   public static String parseRateUnitLabel(String value) {
      return CimMessageReader.getName("rateunits_" + value); //$NON-NLS-1$
   }

   /**
    * Copies the FRU fields and replaces each null with an empty string, so the formatted text
    * never shows "null". The caller checks that getFru() is non-null first.
    */
   private static FieldReplaceableUnit getSensorFru(NumericSensorInfo sensorInfo) {
      Fru fru = sensorInfo.getFru();
      FieldReplaceableUnit resultFru = new FieldReplaceableUnit();

      resultFru.manufacturer = fru.getManufacturer() != null ? fru.getManufacturer()
            : StringUtils.EMPTY;
      resultFru.type = fru.getType() != null ? fru.getType() : StringUtils.EMPTY;
      resultFru.partName = fru.getPartName() != null ? fru.getPartName() : StringUtils.EMPTY;
      resultFru.partNumber = fru.getPartNumber() != null ? fru.getPartNumber() : StringUtils.EMPTY;
      resultFru.serialNumber = fru.getSerialNumber() != null ? fru.getSerialNumber()
            : StringUtils.EMPTY;

      return resultFru;
   }

   /**
    * Fields are ordered type, part name, part number, manufacturer, serial number, with only a
    * space between the last two. For example, "Memory, Part, 42, Maker S1".
    */
   private static String getSensorFruFormatted(FieldReplaceableUnit fru) {
      String resultFru = String.format("%s, %s, %s, %s %s", fru.type, fru.partName, // $NON-NLS-1$
            fru.partNumber, fru.manufacturer, fru.serialNumber);

      return StringUtils.isNotEmpty(resultFru) ? resultFru : null;
   }

   /**
    * Falls back to the localized host.hardware.firmware.na.label string when the value is null or
    * empty.
    */
   private static String getItemLabel(String propertyValue) {
      return StringUtils.isNotEmpty(propertyValue) ? propertyValue
            : HostStringUtil.getString("host.hardware.firmware.na.label");//$NON-NLS-1$
   }
}

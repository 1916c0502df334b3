/*
 * Maps CIM names to constants: Types covers the class names that appear as DOM node names, and
 * Details covers the property names of a sensor. Each constant stores the CIM name as its value,
 * and getLabel returns it lowercased, which is the form the details factories pass to findByLabel.
 * Lookups scan values() and fall back to DEFAULT rather than null, so callers can switch on the
 * result without a null check.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types;

import org.w3c.dom.Node;

/**
 * Constants for sensors.
 */
public class SensorConstants {

   /**
    * Enumeration with all cim info sensor types.
    */
   public enum Types implements SensorConstant {
      /**
       * DEFAULT has an empty value, and getSensorTypeByNode also returns it for any node name that
       * is not listed.
       */
      DEFAULT(""), PROCESSOR("CIM_Processor"), //$NON-NLS-1$
      CACHE_MEMORY("OMC_CacheMemory"), //$NON-NLS-1$
      MEMORY("CIM_PhysicalMemory"), //$NON-NLS-1$
      NETWORK("CIM_EthernetPort"), //$NON-NLS-1$
      PCI_DEVICE("CIM_PCIDevice"), //$NON-NLS-1$
      VMWARE_BATTERY("VMware_Battery"), //$NON-NLS-1$
      SOFTWARE_IDENTITY("CIM_SoftwareIdentity"), //$NON-NLS-1$
      BASEBOARD_MANAGEMENT_CONTROLLER_SMX("SMX_ManagementProcessor"), //$NON-NLS-1$
      BASEBOARD_MANAGEMENT_CONTROLLER_OMC("OMC_IPMIIPProtocolEndpoint"), //$NON-NLS-1$
      SERVER_ERROR_LOG("CIM_RecordLog"), //$NON-NLS-1$
      MEMORY_SLOT("OMC_MemorySlot"), //$NON-NLS-1$
      POWER("CIM_PowerSupply"), //$NON-NLS-1$
      DISCRETE_SENSOR("OMC_DiscreteSensor"), //$NON-NLS-1$
      /**
       * Shares its value with MEMORY; because getSensorTypeByNode stops at the first match, a
       * CIM_PhysicalMemory node resolves to MEMORY.
       */
      PHYSICAL_MEMORY("CIM_PhysicalMemory"), //$NON-NLS-1$
      NUMERIC_SENSOR("CIM_NumericSensor"), //$NON-NLS-1$
      ;

      /**
       * The CIM name exactly as written, including its case.
       */
      private String value;

      Types(String value) {
         this.value = value;
      }

      /**
       * Compares the node name case-sensitively against value, not against the lowercase label.
       */
      public static Types getSensorTypeByNode(Node node) {
         Types sensorType = DEFAULT;
         String nodeType = node.getNodeName();
         for (Types type : Types.values()) {
            if (type.value.equals(nodeType)) {
               sensorType = type;
               break;
            }
         }

         return sensorType;
      }

      @Override
      public String getLabel() {
         // Uses String.toLowerCase(), so the result follows the default locale.
         return value.toLowerCase();
      }

      @Override
      public String getValue() {
         return value;
      }
   }

   /**
    * Enumeration with all cim info sensor details.
    */
   public enum Details implements SensorConstant {
      DEFAULT(""), //$NON-NLS-1$
      CAPACITY("Capacity"), //$NON-NLS-1$
      MEMORY_SPEED("MemorySpeed"), //$NON-NLS-1$
      MAX_MEMORY_SPEED("MaxMemorySpeed"), //$NON-NLS-1$
      MEMORY_TYPE("MemoryType"), //$NON-NLS-1$
      FORM_FACTOR("FormFactor"), //$NON-NLS-1$
      /**
       * Has the same value as ENABLED_STATE, and both lookups keep the last match, so either
       * lookup returns ENABLED_STATE for this name.
       */
      ENABLED_STATUS("EnabledState"), //$NON-NLS-1$
      NETWORK_ADDRESS("NetworkAddresses"), //$NON-NLS-1$
      LOWER_THRESHOLD_NON_CRITICAL("LowerThresholdNonCritical"), //$NON-NLS-1$
      UPPER_THRESHOLD_NON_CRITICAL("UpperThresholdNonCritical"), //$NON-NLS-1$
      LOWER_THRESHOLD_CRITICAL("LowerThresholdCritical"), //$NON-NLS-1$
      UPPER_THRESHOLD_CRITICAL("UpperThresholdCritical"), //$NON-NLS-1$
      LOWER_THRESHOLD_FATAL("LowerThresholdFatal"), //$NON-NLS-1$
      UPPER_THRESHOLD_FATAL("UpperThresholdFatal"), //$NON-NLS-1$
      CAPABILITIES("Capabilities"), //$NON-NLS-1$
      VENDOR_ID("Vendorid"), //$NON-NLS-1$
      PCI_DEVICE_ID("PCIDeviceID"), //$NON-NLS-1$
      SUBSYSTEM_ID("SubsystemID"), //$NON-NLS-1$
      SUBSYSTEM_VENDOR_ID("SubsystemVendorID"), //$NON-NLS-1$
      LEVEL("Level"), //$NON-NLS-1$
      CACHE_TYPE("CacheType"), //$NON-NLS-1$
      WRITE_POLICY("WritePolicy"), //$NON-NLS-1$
      READ_POLICY("ReadPolicy"), //$NON-NLS-1$
      ASSOCIATIVITY("Associativity"), //$NON-NLS-1$
      CPU_STATUS("CPUStatus"), //$NON-NLS-1$
      FAMILY("Family"), //$NON-NLS-1$
      CURRENT_CLOCK_SPEED("CurrentClockSpeed"), //$NON-NLS-1$
      MAX_CLOCK_SPEED("MaxClockSpeed"), //$NON-NLS-1$
      DATA_WIDTH("DataWidth"), //$NON-NLS-1$
      BATTERY_STATUS("BatteryStatus"), //$NON-NLS-1$
      /**
       * "#text" is the DOM node name of text nodes, such as whitespace between elements.
       */
      WHITE_SPACE("#text"), //$NON-NLS-1$
      NAME("Name"), //$NON-NLS-1$
      ELEMENT_NAME("ElementName"), //$NON-NLS-1$
      MODEL("Model"), //$NON-NLS-1$
      SERIAL_NUMBER("SerialNumber"), //$NON-NLS-1$
      TAG("Tag"), //$NON-NLS-1$
      OTHER_IDENTITY_INFO("OtherIdentifyingInfo"), //$NON-NLS-1$
      HEALTH_STATE("HealthState"), //$NON-NLS-1$
      CURRENT_READING("CurrentReading"), //$NON-NLS-1$
      BASE_UNITS("BaseUnits"), //$NON-NLS-1$
      RATE_UNITS("RateUnits"), //$NON-NLS-1$
      UNIT_MODIFIER("UnitModifier"), //$NON-NLS-1$
      SPEED("Speed"), //$NON-NLS-1$
      CURRENT_STATE("CurrentState"), //$NON-NLS-1$
      OPERATIONAL_STATUS("OperationalStatus"), //$NON-NLS-1$
      REDUNDANCY_STATUS("RedundancyStatus"), //$NON-NLS-1$
      ENABLED_STATE("EnabledState"), //$NON-NLS-1$
      TOTAL_OUTPUT_POWER("TotalOutputPower"), //$NON-NLS-1$
      EXTERNAL_BUS_CLOCK_SPEED("ExternalBusClockSpeed"), //$NON-NLS-1$
      RELEASE_DATE("ReleaseDate"), //$NON-NLS-1$
      INSTALL_DATE("InstallDate"), //$NON-NLS-1$
      LOG_RECORD_CAPTION("Caption"),
      LOG_RECORD_TIMESTAMP("MessageTimestamp");

      private String value;

      Details(String value) {
         this.value = value;
      }

      /**
       * Scans every constant without stopping and keeps the last match. The argument must already
       * be lowercase: "currentreading" finds CURRENT_READING, while "CurrentReading" gives
       * DEFAULT.
       */
      public static Details findByLabel(String sensorDetail) {
         Details labelResult = DEFAULT;
         for (Details detail : Details.values()) {
            String detailLabel = detail.getLabel();
            if (detailLabel.equals(sensorDetail)) {
               labelResult = detail;
            }
         }

         return labelResult;
      }

      /**
       * Same scan, but against the CIM name as written, such as "CurrentReading"; a null argument
       * never matches and gives DEFAULT.
       */
      public static Details findByValue(String sensorDetail) {
         Details labelResult = DEFAULT;
         for (Details detail : Details.values()) {
            String detailLabel = detail.getValue();
            if (detailLabel.equals(sensorDetail)) {
               labelResult = detail;
            }
         }

         return labelResult;
      }

      @Override
      public String getLabel() {
         return value.toLowerCase();
      }

      @Override
      public String getValue() {
         return value;
      }
   }
}

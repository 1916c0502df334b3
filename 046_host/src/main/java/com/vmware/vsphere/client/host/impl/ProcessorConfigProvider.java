/*
 * Supplies a host's processor details to the data layer and applies hyperthreading changes back to
 * the host. Each getter queries a few host properties through the data service and matches the
 * returned values by property name. It then hands the raw objects to a formatter and packs the
 * formatted values into a DynamicObject of name/value pairs. The two immutable-metadata methods
 * decide whether each section can be edited, using a privilege check through Util and whether the
 * host exposes the needed capability. The mutation method reads the hyperthreading map sent by the
 * client and calls the host's CPU scheduler. The data and authorization services are injected once
 * in the constructor and shared by all methods.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.BIOSInfo;
import com.vmware.vim.binding.vim.host.BootDeviceInfo;
import com.vmware.vim.binding.vim.host.BootDeviceSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.CpuSchedulerSystem;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.mutation.MutationMapping;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.host.util.Util;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessorConfigProvider implements PropertyProviderBean, MutationProvider {
   private DataService _dataService;
   private LegacyAuthorizationService _authService;
   private static final Log _logger = LogFactory.getLog(ProcessorConfigProvider.class);

   public ProcessorConfigProvider(DataService dataService, LegacyAuthorizationService authService) {
      _dataService = dataService;
      _authService = authService;
   }

   //
   // Processor General Config
   //

   @type("HostSystem")
   public DynamicObject getProcessorGeneralConfig(ManagedObjectReference hostRef) throws Exception {

      // One query fetches all requested properties of the host; the loop below picks values by
      // name, not by position.
      QuerySpec query = QueryUtil.buildQuerySpec(
            hostRef,
            new String[] { "hardware.cpuPowerManagementInfo",
                  "summary.hardware",
                  "config.hyperThread" });
      ResultSet resultSet = QueryUtil.getData(_dataService, query);

      ResultItem[] resultItems = resultSet.items;
      // An error on the result set is only logged; processing continues with whatever items came
      // back, so a partial failure yields empty fields rather than an exception.
      if (resultSet.error != null) {
         _logger.error(resultSet.error);
      }

      // Both stay null when their property is absent; the formatter then gives empty strings for
      // hardware fields and null for hyperthreading.
      Summary.HardwareSummary hardware = null;
      CpuSchedulerSystem.HyperThreadScheduleInfo htInfo = null;

      // Every item and property is scanned; if a property name appeared more than once, the last
      // value seen would win.
      if (!ArrayUtil.isNullOrEmpty(resultItems)) {
         for (ResultItem resultItem: resultItems) {
            PropertyValue[] propValues = resultItem.properties;
            if (!ArrayUtil.isNullOrEmpty(propValues)) {
               for (PropertyValue propValue : propValues) {
                  String propName = propValue.propertyName;
                  if ("summary.hardware".equals(propName)) {
                     hardware = (Summary.HardwareSummary)propValue.value;
                  } else if ("config.hyperThread".equals(propName)) {
                     htInfo = (CpuSchedulerSystem.HyperThreadScheduleInfo)propValue.value;
                  }
               }
            }
         }
      }

      DynamicObject result = new DynamicObject();
      ProcessorGeneralConfigFormatter formatter =
         ProcessorGeneralConfigFormatter.newInstance(hardware, htInfo);
      // A list is used instead of a fixed array so that fields whose formatter returns null are
      // left out; hyperthreading returns null when config.hyperThread was not found.
      ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
      addNonNullValueToList(list, "cpuModel", formatter.cpuModel());
      addNonNullValueToList(list, "processorSpeed", formatter.processorSpeed());
      addNonNullValueToList(list, "processorSockets", formatter.processorSockets());
      addNonNullValueToList(list, "processorCoresPerSocket", formatter.processorCoresPerSocket());
      addNonNullValueToList(list, "logicalProcessors", formatter.logicalProcessors());
      addNonNullValueToList(list, "hyperthreading", formatter.hyperthreading());

      // The array is sized to the list, so toArray fills it in place and the result holds exactly
      // the non-null pairs.
      result.properties = new NameValuePair[list.size()];
      result.properties = list.toArray(result.properties);
      return result;
   }

   @ModelMetadata(type="HostSystem", property="processorGeneralConfig.@info.immutable")
   public boolean getProcessorGeneralConfigImmutable(ManagedObjectReference hostRef) {
      // The section is editable only if the Host.Config.HyperThreading check passes; negating the
      // availability result turns it into immutability.
      boolean immutable = !Util.checkHostAvailability(hostRef,
            new String[] { "Host.Config.HyperThreading" }, _dataService, _authService);
      if (!immutable) {
         CpuSchedulerSystem.HyperThreadScheduleInfo htInfo = null;
         try {
            // A failed lookup is logged and leaves htInfo null, which the next step treats as
            // immutable.
            htInfo = (CpuSchedulerSystem.HyperThreadScheduleInfo)QueryUtil.getProperty(_dataService, hostRef, "config.hyperThread");
         } catch (Exception ex) {
            _logger.fatal("Exception caught when retrieving data for " + hostRef.getValue(), ex);
         }
         // For example, if the check passes but htInfo.available is false, immutable becomes true,
         // because hyperthreading cannot be toggled on a host that lacks it.
         immutable = (htInfo == null || !htInfo.available);
      }

      return immutable;
   }

   //
   // Processor System Config
   //

   @type("HostSystem")
   public DynamicObject getProcessorSystemConfig(ManagedObjectReference hostRef) throws Exception {
      // configManager.bootDeviceSystem returns only a reference to another managed object, so the
      // boot devices themselves need a second call below.
      QuerySpec query = QueryUtil.buildQuerySpec(
         hostRef,
         new String[] { "hardware.biosInfo",
                        "summary.hardware",
                        "configManager.bootDeviceSystem" });
      ResultSet resultSet = QueryUtil.getData(_dataService, query);

      ResultItem[] resultItems = resultSet.items;
      if (resultSet.error != null) {
         _logger.error(resultSet.error);
      }

      Summary.HardwareSummary hardware = null;
      ManagedObjectReference bdsMor = null;
      BIOSInfo biosInfo = null;
      BootDeviceInfo bootInfo = null;

      if (!ArrayUtil.isNullOrEmpty(resultItems)) {
         for (ResultItem resultItem: resultItems) {
            PropertyValue[] propValues = resultItem.properties;
            if (!ArrayUtil.isNullOrEmpty(propValues)) {
               for (PropertyValue propValue : propValues) {
                  String propName = propValue.propertyName;
                  if ("hardware.biosInfo".equals(propName)) {
                     biosInfo = (BIOSInfo)propValue.value;
                  } else if ("summary.hardware".equals(propName)) {
                     hardware = (Summary.HardwareSummary)propValue.value;
                  } else if ("configManager.bootDeviceSystem".equals(propName)) {
                     bdsMor = (ManagedObjectReference)propValue.value;
                  }
               }
            }
         }
      }

      // Boot devices are queried only when the host exposes a BootDeviceSystem; otherwise bootInfo
      // stays null and the formatter receives null.
      if (bdsMor != null) {
         BootDeviceSystem bootSystem = (BootDeviceSystem)ManagedObjectUtil.getManagedObject(bdsMor);
         bootInfo = bootSystem.queryBootDevices();
      }

      DynamicObject result = new DynamicObject();
      ProcessorSystemConfigFormatter formatter = ProcessorSystemConfigFormatter.newInstance(hardware, biosInfo, bootInfo);

      // Every pair is included whatever its value, with no null filtering like
      // getProcessorGeneralConfig applies.
      result.properties = new NameValuePair[] {
            new NameValuePair("manufacturer", formatter.manufacturer()),
            new NameValuePair("model", formatter.model()),
            new NameValuePair("bootDevice", formatter.bootDevice()),
            new NameValuePair("biosVersion", formatter.biosVersion()),
            new NameValuePair("releaseDate", formatter.releaseDate()),
            new NameValuePair("assetTag", formatter.assetTag()),
            new NameValuePair("serviceTag", formatter.serviceTag())
      };

      return result;
   }

   @ModelMetadata(type="HostSystem", property="processorSystemConfig.@info.immutable")
   public boolean getProcessorSystemConfigImmutable(ManagedObjectReference hostRef) {
      // Without the Host.Config.Maintenance check passing, the section is immutable and no further
      // query is made.
      boolean hostAvailable = Util.checkHostAvailability(hostRef,
            new String[] { "Host.Config.Maintenance" },
            _dataService, _authService);
      if (!hostAvailable) {
         return true;
      }

      ManagedObjectReference bootDeviceSystem = null;
      try {
         // A failed lookup is logged and leaves the reference null, which makes the section
         // immutable.
         bootDeviceSystem = (ManagedObjectReference)QueryUtil.getProperty(
               _dataService, hostRef, "configManager.bootDeviceSystem");
      } catch (Exception ex) {
         _logger.error("Exception caught when getting BootDeviceSystem of " + hostRef.getValue(), ex);
      }

      // The section is editable only when the host has a boot device system to apply changes
      // through.
      return (bootDeviceSystem == null);
   }

   //
   // Mutations
   //
   @MutationMapping(type="HostSystem", property="processorGeneralConfig")
   public OperationResult applyProcessorGeneralConfig(final ManagedObjectReference hostRef, final Map<String, Object> args) {
      // entity is set before any work so that every return path, including early returns and the
      // error path, identifies the host.
      final OperationResult result = new OperationResult();
      result.entity = hostRef;

      try {
         Object hyperthreading = args.get("hyperthreading");
         // A missing hyperthreading entry, or one that is not a map, returns an empty result and
         // changes nothing.
         if (hyperthreading == null) {
            return result;
         }

         if (!(hyperthreading instanceof Map<?, ?>)) {
            return result;
         }

         Map<String, ?> map = (Map<String, ?>) hyperthreading;

         // Only htOnRestart is read from the map built by
         // ProcessorGeneralConfigFormatter.hyperthreading. Its string form is parsed, so both
         // Boolean true and the text "TRUE" (case ignored) enable hyperthreading, and any other
         // text disables it.
         Boolean enable = Boolean.parseBoolean(map.get("htOnRestart").toString());
         HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(hostRef);
         ConfigManager configManager = host.getConfigManager();
         CpuSchedulerSystem scheduler = null;
         // If the host has no CPU scheduler, no call is made and the result carries no error.
         if (configManager.cpuScheduler != null) {
            scheduler = (CpuSchedulerSystem)ManagedObjectUtil.getManagedObject(configManager.cpuScheduler);
            if (enable) {
               scheduler.enableHyperThreading();
            } else {
               scheduler.disableHyperThreading();
            }
         }
      } catch (Exception ex) {
         // Any exception, including a fault raised by the scheduler, is turned into a method fault
         // on the result instead of being thrown.
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Skips null values so optional fields are left out of the result rather than sent as null.
    */
   private static void addNonNullValueToList (ArrayList<NameValuePair> list, String key, Object value) {
      if (value == null) {
         return;
      }
      list.add(new NameValuePair(key, value));
   }
}

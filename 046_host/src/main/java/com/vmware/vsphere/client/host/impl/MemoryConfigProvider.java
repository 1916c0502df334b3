/*
 * Serves a host's memory configuration to the data layer and lets the service console reservation
 * be changed. getMemoryConfig reads four host properties in one query, hands them to
 * MemoryConfigFormatter and packs the non-null formatted values into a DynamicObject.
 * getPMemConfig does the same for persistent memory, without a formatter. getMemoryConfigImmutable
 * makes the memoryConfig property read-only unless Util.checkHostAvailability passes for
 * Host.Config.Memory and the host reports a console reservation. applyMemoryConfig takes the
 * consolePhysicalMemory value from the edited object and passes it to the host's memory manager,
 * using the services set in the constructor.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.MemoryManagerSystem;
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
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.host.util.Util;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides stuff which are related to host memory property providers, such as:
 * total memory , system memory, virtual machine, and console memory
 */
public class MemoryConfigProvider implements PropertyProviderBean, MutationProvider {

   /**
    * Every property query in this class goes through this service, and it is also passed to the
    * availability check.
    */
   private DataService _dataService;
   /**
    * Used only by the availability check in getMemoryConfigImmutable.
    */
   private LegacyAuthorizationService _authService;
   private static final Log _logger = LogFactory.getLog(MemoryConfigProvider.class);
   public MemoryConfigProvider(DataService dataService, LegacyAuthorizationService authService) {
      _dataService = dataService;
      _authService = authService;
   }


   /**
    * The data layer calls this with a host reference. A property missing from the query result
    * leaves its local variable null, and the formatter receives that null.
    */
   @type("HostSystem")
   public DynamicObject getMemoryConfig(ManagedObjectReference hostRef)
      throws Exception {

      Summary.HardwareSummary hardware = null;
      ResourceConfigSpec configSpec = null;
      MemoryManagerSystem.ServiceConsoleReservationInfo console = null;
      MemoryManagerSystem.VirtualMachineReservationInfo vmReservation = null;

      String [] propNames = {   "summary.hardware",
                                "systemResources.config",
                                "config.consoleReservation",
                                "config.virtualMachineReservation"
                            };
      // One query fetches all four properties. Results are matched by name rather than by
      // position, so the order of the returned array does not matter.
      PropertyValue [] props = QueryUtil.getProperties(_dataService, hostRef, propNames);   
      for (int i=0; i < props.length; i++)
      {
         PropertyValue prop = props[i];
         if ("summary.hardware".equals(prop.propertyName))
         {
            hardware = (Summary.HardwareSummary)prop.value;   
         }
         else if ("systemResources.config".equals(prop.propertyName))
         {
            configSpec = (ResourceConfigSpec)prop.value;
         }
         else if ("config.consoleReservation".equals(prop.propertyName))
         {
            console = (MemoryManagerSystem.ServiceConsoleReservationInfo)prop.value;
         }
         else if ("config.virtualMachineReservation".equals(prop.propertyName))
         {
            vmReservation = (MemoryManagerSystem.VirtualMachineReservationInfo)prop.value;
         }
      }

      DynamicObject result = new DynamicObject();
      MemoryConfigFormatter formatter =
              MemoryConfigFormatter.newInstance(hardware, configSpec, console, vmReservation);
      ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
      // Physical memory
      addNonNullValueToList(list, "totalPhysicalMemory", formatter.totalMemory());
      addNonNullValueToList(list, "systemPhysicalMemory", formatter.systemMemory());
      addNonNullValueToList(list, "vmPhysicalMemory", formatter.vmMemory());
      // When console is null the consolePhysicalMemory pair is left out entirely. The immutable
      // check below then also marks the property read-only, so a client has no console value to
      // edit and send back.
      if (console != null)
      {
         // Console memory is only reported when the host has a service console reservation
         addNonNullValueToList(list, "consolePhysicalMemory", formatter.consoleMemory());
      }
      addNonNullValueToList(list, "vmAllocationPhysicalMemory", formatter.vmAllocationPolicy());
      // Only non-null values reach the array, so clients must treat each name as optional. For
      // example, if console is null and the formatter returns null for vmMemory, the array holds
      // three pairs.
      result.properties = list.toArray(new NameValuePair[list.size()]);
      return result;
   }
   
   /**
    * Retrieving total PMem and available PMem information
    *
    * @param hostRef The host MoRef on which should calculate memory configuration info
    * @return The result dynamic object
    * @throws Exception
    */
   @type("HostSystem")
   public DynamicObject getPMemConfig(
           ManagedObjectReference hostRef)
           throws Exception {
      // These defaults of 0 are reported when the query returns no entry for a property. A
      // returned entry whose value is null overwrites the default with null, and
      // addNonNullValueToList then drops that name.
      Long totalPMem = 0L;
      Long availablePMem = 0L;
      String [] propNames = {"hardware.persistentMemoryInfo.capacityInMB",
         "availablePMem"
      };
      PropertyValue [] props = QueryUtil.getProperties(_dataService, hostRef, propNames);
      for (int i=0; i < props.length; i++)
      {
         PropertyValue prop = props[i];
         if ("hardware.persistentMemoryInfo.capacityInMB".equals(prop.propertyName))
         {
            // The cast assumes the capacity arrives as a Long; any other type makes the method
            // throw.
            totalPMem = (Long)prop.value;
         }
         else if ("availablePMem".equals(prop.propertyName))
         {
            availablePMem = (Long)prop.value;
         }
      }

      DynamicObject result = new DynamicObject();
      ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
      // Physical memory
      addNonNullValueToList(list, "totalPMem", totalPMem);
      addNonNullValueToList(list, "availablePMem", availablePMem);
      result.properties = list.toArray(new NameValuePair[list.size()]);
      return result;
   }

   /**
    * Read-only when the availability check fails for Host.Config.Memory. Otherwise it is still
    * read-only when the host has no console reservation, since getMemoryConfig then omits
    * consolePhysicalMemory, the only value applyMemoryConfig uses.
    */
   @ModelMetadata(type = "HostSystem", property = "memoryConfig.@info.immutable")
   public boolean getMemoryConfigImmutable(ManagedObjectReference hostRef) {
      boolean immutable = !Util.checkHostAvailability(hostRef,
                                                      new String[] {"Host.Config.Memory"},
                                                      _dataService,
                                                      _authService);
      if (!immutable)
      {
         MemoryManagerSystem.ServiceConsoleReservationInfo console = null;
         try
         {
            console = (MemoryManagerSystem.ServiceConsoleReservationInfo)QueryUtil.getProperty(_dataService,
                                                                       hostRef,
                                                                       "config.consoleReservation");
         }
         catch (Exception ex)
         {
            // A failed lookup leaves console null, so the property falls back to read-only instead
            // of passing the exception on.
            _logger.fatal("Exception caught when retrieving data for " + hostRef.getValue(), ex);            
         }
         immutable = console == null;
      }
      
      return immutable;
   }
   
   /**
    * Apply new memory configurations
    * @param hostRef The host on which should apply the configuration changes
    * @param args The object that keeps the new memory configuration parameters. 
    * @return The result object which keeps the information that some exception has been thrown.
    */
   @MutationMapping(type = "HostSystem", property = "memoryConfig")
   public OperationResult applyMemoryConfig(
           ManagedObjectReference hostRef,
           DynamicObject args) {

      // The entity is set before anything can fail, so every returned result, including one that
      // carries an error, names the host.
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      try {
         Object consolePhysicalMemory = null;
         
         // Only the first pair named consolePhysicalMemory is used, and all other names in args
         // are ignored.
         for(int i = 0; i < args.properties.length; i++) {
            if(args.properties[i].name.equals("consolePhysicalMemory")) {
               consolePhysicalMemory = args.properties[i].value;
               break;
            }
         }
         
         // Without that value nothing is reconfigured, and the result carries no error.
         if(consolePhysicalMemory == null) {
            _logger.error("Can't get consolePhysicalMemory property value.");
            return result; 
         }

         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
         ConfigManager configManager = host.getConfigManager();
         MemoryManagerSystem memoryManager = null;
         // The config manager may hold no memory manager reference. The value is then still
         // converted, but no call is made and the result reports no error.
         if (configManager.memoryManager != null)
         {
            memoryManager = (MemoryManagerSystem) ManagedObjectUtil.getManagedObject(configManager.memoryManager);
         }
         long byteValue = 0;
         // An Integer is widened and any other value is cast to Double and truncated; for example,
         // 314572800.0 becomes 314572800. A value of another type fails the cast and comes back as
         // a method fault.
         if( consolePhysicalMemory instanceof Integer) {
            byteValue = ((Integer)consolePhysicalMemory).intValue();
         } else {
            byteValue = ((Double)consolePhysicalMemory).longValue();
         }
         if (memoryManager != null)
         {
            memoryManager.reconfigureServiceConsoleReservation(byteValue);
         }
      } catch (Exception ex) {
         // Each exception, including lookup and cast failures, is turned into a fault on the
         // result instead of being thrown to the caller.
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Lets callers pass formatter output directly: a null value adds no pair, rather than a pair
    * holding null.
    */
   private static void addNonNullValueToList(ArrayList<NameValuePair> list, String key, Object value) {
      if (value == null) {
         return;
      }
      list.add(new NameValuePair(key, value));
   }

}

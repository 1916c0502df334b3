/*
 * Builds a VmNptContext for one virtual machine, using a fresh VmNptData that holds the state of
 * each call. A single batched data-service request reads the machine's environment browser,
 * template flag, device runtime info and devices, its host's capability, and the UUIDs of the
 * host's distributed switches. The devices are then scanned for distributed port keys and SR-IOV
 * adapters. Asynchronous port, config-option and (only when an SR-IOV adapter is present)
 * config-target calls are all started before any of them is awaited. Their results are then copied
 * into the returned context.
 */
package com.vmware.vsphere.client.vm.network.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.DeviceRuntimeInfo;
import com.vmware.vim.binding.vim.vm.PciPassthroughInfo;
import com.vmware.vim.binding.vim.vm.SriovInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCardOption;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.vm.network.VmNptContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmNetworkPropertyProvider implements PropertyProviderBean {

   // query references
   private static final String VM_PROPERTY_ENV_BROWSER = "environmentBrowser";

   private static final String VM_PROPERTY_TEMPLATE = "config.template";

   /**
    * Per-device runtime state, passed to the context unchanged. By contrast,
    * config.hardware.device below is the device list that processVirtualDevices scans.
    */
   private static final String VM_PROPERTY_DEVICE_INFO = "runtime.device";

   private static final String VM_PROPERTY_DEVICE = "config.hardware.device";

   /**
    * Relation followed from the virtual machine to its host. HOST_RELATION_DVS then follows from
    * that host to its distributed switches.
    */
   private static final String VM_RELATION_HOST = "host";

   private static final String HOST_PROPERTY_CAPABILITY = "capability";

   private static final String HOST_RELATION_DVS = "dvs";

   /**
    * Each switch's UUID is read so that the switchUuid stored in an adapter's port backing can be
    * matched to a switch object through _dvsMap.
    */
   private static final String DVS_PROPERTY_UUID = "config.uuid";

   private static final Log _logger = LogFactory.getLog(VmNetworkPropertyProvider.class);

   /**
    * Data service used only for the single batched property request in queryVmProperties.
    */
   private final DataService _dataService;

   public VmNetworkPropertyProvider(DataService dataService) {
       _dataService = dataService;
   }

   /**
    * Property provider for the VirtualMachine type. Any exception from gathering the data,
    * including a failed property query or a missing environment browser, is logged and yields an
    * empty context instead of propagating. For a template, the inner call returns null, and that
    * null is returned as is.
    */
   @type("VirtualMachine")
   public VmNptContext getVmNptContext(ManagedObjectReference vmRef) {
       VmNptContext nptContext;
       try {
           nptContext = new VmNptData(vmRef).getVmNptContext();
       } catch (Exception ex) {
           nptContext = new VmNptContext();
           _logger.error(ex);
       }
       return nptContext;
   }

   /**
    * Wrapper class for the data fetched for a virtual machine
    */
   private class VmNptData {

       private DeviceRuntimeInfo[] _deviceStates;

       private VirtualDeviceOption[] _hardwareOptions;

       private Capability _hostCapability;

       private DistributedVirtualPort[] _distributedVirtualPort;

       private SriovInfo[] _sriov;

       private PciPassthroughInfo[] _pciPassthrough;

       /**
        * Read from the VM's environmentBrowser property. It is used both to obtain the browser
        * object and to read the server GUID that decides which config-option call is made.
        */
       private ManagedObjectReference _environmentBrowserRef;

       /**
        * Hardware devices of the VM, scanned by processVirtualDevices. The field stays null when
        * the property was not returned.
        */
       private VirtualDevice[] _vmDevice;

       private final ManagedObjectReference _vmRef;

       /**
        * Boxed, so a template property that never arrives leaves it null, and getVmNptContext then
        * treats the machine as not a template.
        */
       private Boolean _isTemplate;

       /**
        * Set by processVirtualDevices when any device is an SR-IOV adapter. Only then is the
        * config target queried, and with it sriov and pciPassthrough.
        */
       private boolean _hasSriovDevice = false;

       /**
        * Maps each switch UUID to its switch reference, filled from the switch results of
        * queryVmProperties. A null or empty UUID is never stored.
        */
       private final Map<String, ManagedObjectReference> _dvsMap
           = new HashMap<String, ManagedObjectReference>();

       /**
        * Maps each switch UUID to the port keys of the VM's adapters backed by that switch. The
        * TreeSet values drop duplicates, so two adapters both recorded on port key "7" of one
        * switch give the set {"7"} and still a single fetchPorts call.
        */
       private final Map<String, Set<String>> _dvsPortkeyMap
           = new HashMap<String, Set<String>>();


       /**
        * Constructor.
        *
        * @param vmRef virtual machine ref
        */
       public VmNptData(ManagedObjectReference vmRef) {
           // The reference is checked before anything else, because every query spec and every
           // error message built later uses it.
           ValidationUtil.paramsNotNull(vmRef);
           this._vmRef = vmRef;
       }

       /**
        * Runs the steps in a required order. Properties come first because the template flag,
        * environment browser and device list come from them. The device scan comes next because it
        * fills _dvsPortkeyMap and _hasSriovDevice, which the port and config-target queries read.
        * All asynchronous calls are then started before any result is awaited, so their waits can
        * overlap.
        */
       public VmNptContext getVmNptContext() throws Exception {
    	   VmNetworkPropertyProvider._logger.debug("getVmConfigNptContext");

           // Query the virtual machine properties
           queryVmProperties();

           // Templates get no context: null is returned before the environment browser is ever
           // contacted.
           if (Boolean.TRUE.equals(_isTemplate)) {
               return null;
           }

           EnvironmentBrowser browser =
                   (EnvironmentBrowser) ManagedObjectUtil
                       .getManagedObject(_environmentBrowserRef);
           // A missing browser object fails the whole call, and the outer getVmNptContext turns
           // that failure into an empty context.
           if (browser == null) {
               throw new RuntimeException(
                       "Invalid environment browser reference.");
           }

           // 1. Process virtual devices to get the port keys of the distributed ports
           processVirtualDevices();

           // 2. Query ports and save the future object (ClientFutureImpl<DistributedVirtualPort[]>)
           List<ClientFutureImpl<DistributedVirtualPort[]>> queryPortsFutureList
                = queryVmPorts();

           // 3. Query the config options and save the future object (ClientFutureImpl<ConfigOption>)
           ClientFutureImpl<ConfigOption> queryOptionsFuture
                 = queryVmConfigOptions(browser);

           // 4. Query the config target and save the future object (ClientFutureImpl<ConfigTarget>)
           ClientFutureImpl<ConfigTarget> queryTargetFuture
                 = queryVmConfigTarget(browser);

           // 5. Wait for the distributed port query result and update the VM NPT Context
           processPortsFutures(queryPortsFutureList);

           // 6. Wait for config option and config target results, and update
           // the context
           processVmConfigOptions(queryOptionsFuture);
           // The future passed here is null when no SR-IOV device was found, and sriov and
           // pciPassthrough then stay null.
           processVmConfigTarget(queryTargetFuture);

           return asVmNptContext();
       }

       /**
        * Query the needed virtual machine properties
        */
       private void queryVmProperties() {
           // Stays null if building the specs throws IllegalStateException, and that case then
           // surfaces as the RuntimeException below. Other exceptions propagate directly.
           Response response = null;
           try {
               // Create query for all virtual machine properties
               QuerySpec vmPropsQuerySpec =
                       QueryUtil.buildQuerySpec(this._vmRef,
                               new String[]{
                                       VM_PROPERTY_ENV_BROWSER,
                                       VM_PROPERTY_TEMPLATE,
                                       VM_PROPERTY_DEVICE_INFO,
                                       VM_PROPERTY_DEVICE});

               // Create a single constraint for the virtual machine
               Constraint vmConstraint =
                       QueryUtil.createObjectIdentityConstraint(this._vmRef);

               // Create a constraint for the host, which is a target of the vm constraint
               Constraint hostConstraint = QueryUtil.createRelationalConstraint(
                       VM_RELATION_HOST, vmConstraint, true, HostSystem.class.getSimpleName());

               // Create a constraint for the distributed switch, which is a target of the host
               // constraint
               Constraint dvsConstraint = QueryUtil.createRelationalConstraint(
                       HOST_RELATION_DVS, hostConstraint.clone(), true,
                       DistributedVirtualSwitch.class.getSimpleName());

               // Create query for the host properties, applied to the host constraint
               QuerySpec hostPropsQuerySpec =
                       QueryUtil.buildQuerySpec(hostConstraint,
                               new String[]{HOST_PROPERTY_CAPABILITY});

               // Create query for the distributed switch properties, applied to the dvs constraint
               QuerySpec dvsPropQuerySpec =
                       QueryUtil.buildQuerySpec(dvsConstraint,
                       new String[] {DVS_PROPERTY_UUID});

               // Three specs go out in one getData call: the VM's own properties, the host's
               // capability through the host relation, and the UUID of each switch reached from
               // that host.
               List<QuerySpec> querySpecs = new ArrayList<QuerySpec>();
               querySpecs.add(vmPropsQuerySpec);
               querySpecs.add(hostPropsQuerySpec);
               querySpecs.add(dvsPropQuerySpec);

               RequestSpec requestSpec = new RequestSpec();
               requestSpec.querySpec = querySpecs.toArray(
                       new QuerySpec[querySpecs.size()]);

               response = _dataService.getData(requestSpec);
           } catch (IllegalStateException e) {
               _logger.error("Error creating query specs.", e);
           }

           // A null response or a null result set means there is no data for any later step, so
           // the call fails here.
           if (response == null || response.resultSet == null) {
               throw new RuntimeException(String.format(
                       "Data retrieval failed for virtual machine %s",
                       this._vmRef.toString()));
           }

           // Consume the query result
           for (ResultSet results : response.resultSet) {
               // Null item lists, property lists and values are skipped, so any property the
               // server did not return simply leaves its field null.
               if (results.items == null) {
                   continue;
               }

               for (ResultItem resultItem : results.items) {
                   if (resultItem.properties == null) {
                       continue;
                   }

                   for (PropertyValue propValue : resultItem.properties) {
                       if (propValue.value == null) {
                           continue;
                       }

                       // Values are dispatched by property name alone, whichever of the three
                       // queries returned them. This works only because all six names are
                       // distinct.
                       if (VM_PROPERTY_ENV_BROWSER
                           .equals(propValue.propertyName)) {
                           _environmentBrowserRef =
                               (ManagedObjectReference) propValue.value;
                       } else if (VM_PROPERTY_TEMPLATE
                               .equals(propValue.propertyName)) {
                           _isTemplate = (Boolean) propValue.value;
                       } else if (VM_PROPERTY_DEVICE_INFO
                               .equals(propValue.propertyName)) {
                           _deviceStates = (DeviceRuntimeInfo[]) propValue.value;
                       } else if (VM_PROPERTY_DEVICE
                               .equals(propValue.propertyName)) {
                           _vmDevice = (VirtualDevice[]) propValue.value;
                       } else if (HOST_PROPERTY_CAPABILITY
                               .equals(propValue.propertyName)) {
                           _hostCapability = (Capability) propValue.value;
                       } else if (DVS_PROPERTY_UUID.equals(propValue.propertyName)) {
                           String dvsUuid = (String) propValue.value;
                           if (!StringUtil.isNullOrEmpty(dvsUuid)) {
                               // Here the result item's resource object is the switch itself,
                               // because config.uuid is requested only by the switch query.
                               _dvsMap.put(dvsUuid, (ManagedObjectReference)resultItem.resourceObject);
                           }
                       }
                   }
               }
           }
       }

       /**
        * Asynchronously query for distributed port details.
        *
        * return a list of future objects that manage the asynchronous call
        */
       private List<ClientFutureImpl<DistributedVirtualPort[]>> queryVmPorts() {
           // Starts one asynchronous fetchPorts call for each switch that has port keys from the
           // VM's adapters and also appears in _dvsMap. A switch UUID that is absent from _dvsMap
           // is skipped.
           List<ClientFutureImpl<DistributedVirtualPort[]>> futureList =
                   new ArrayList<ClientFutureImpl<DistributedVirtualPort[]>>();

           // Query each distributed virtual port that is part of any of the VM adapters
           for (Map.Entry<String, Set<String>> entry : _dvsPortkeyMap.entrySet()) {
               String switchUuid = entry.getKey();
               ManagedObjectReference dvsMor = _dvsMap.get(switchUuid);
               if (dvsMor == null || entry.getValue().size() <= 0) {
                   continue;
               }

               try {
                   DistributedVirtualSwitch dvs =
                           (DistributedVirtualSwitch) ManagedObjectUtil
                               .getManagedObject(dvsMor);
                   // A switch reference that yields no managed object is skipped without any
                   // error.
                   if (dvs == null) {
                       continue;
                   }

                   PortCriteria portCriteria =
                           new PortCriteria();
                   // All port keys for one switch go into a single criteria, so each switch costs
                   // exactly one call.
                   portCriteria.portKey =
                           entry.getValue().toArray(
                               new String[entry.getValue().size()]);

                   ClientFutureImpl<DistributedVirtualPort[]> future =
                           new ClientFutureImpl<DistributedVirtualPort[]>();

                   // Only starts the call. The ports are read later, when processPortsFutures
                   // waits on this future.
                   dvs.fetchPorts(portCriteria, future);
                   futureList.add(future);
               } catch (Exception ex) {
                   // A failure for one switch is logged and the remaining switches are still
                   // queried. The failed switch's ports are then simply absent from the context.
                   _logger.error(ex);
               }
           }

           return futureList;
       }


       /**
        * Starts the config-option query. When the browser's server GUID is non-empty and
        * VcServiceUtil.is2014VcOrLater accepts it, queryConfigOptionEx is called; otherwise
        * queryConfigOption is called. Both calls receive null arguments and a new future.
        */
       private ClientFutureImpl<ConfigOption> queryVmConfigOptions(EnvironmentBrowser browser) {
           ClientFutureImpl<ConfigOption> queryOptionsFuture = new ClientFutureImpl<ConfigOption>();

           String serverGuid = this._environmentBrowserRef.getServerGuid();
           if (!StringUtil.isNullOrEmpty(serverGuid)
                   && VcServiceUtil.is2014VcOrLater(serverGuid)) {
               _logger.debug("invoke queryConfigOptionEx()");
               browser.queryConfigOptionEx(null, queryOptionsFuture);
           } else {
               _logger.debug("invoke queryConfigOption()");
               browser.queryConfigOption(null, null,
                       queryOptionsFuture);
           }
           return queryOptionsFuture;
       }

       /**
        * Starts the config-target query only when an SR-IOV adapter was found. Otherwise it
        * returns null, which processVmConfigTarget treats as nothing to do.
        */
       private ClientFutureImpl<ConfigTarget> queryVmConfigTarget(EnvironmentBrowser browser) {
           ClientFutureImpl<ConfigTarget> queryTargetFuture = null;
           if (_hasSriovDevice) {
               _logger.debug("invoke queryConfigTarget()");
               queryTargetFuture = new ClientFutureImpl<ConfigTarget>();
               browser.queryConfigTarget(null,  queryTargetFuture);
           }
           return queryTargetFuture;
       }

       /**
        * Scans each device once. Any SR-IOV adapter sets _hasSriovDevice. Each Ethernet card with
        * a distributed port backing whose port, switch UUID and port key are all present adds that
        * key under that UUID. A null device list changes neither, so no ports and no config target
        * are queried.
        */
       private void processVirtualDevices() {
           if (_vmDevice == null) {
               return;
           }

           for (VirtualDevice device : _vmDevice) {
               // There is no early exit here, so an SR-IOV adapter is still checked below for a
               // distributed port backing.
               if (device instanceof VirtualSriovEthernetCard) {
                   _hasSriovDevice = true;
               }
               if (device instanceof VirtualEthernetCard &&
                       device.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
                   VirtualEthernetCard.DistributedVirtualPortBackingInfo portBacking =
                           (VirtualEthernetCard.DistributedVirtualPortBackingInfo)device.backing;
                   if (portBacking.port != null
                       && !StringUtil.isNullOrEmpty(portBacking.port.switchUuid)
                       && !StringUtil.isNullOrEmpty(portBacking.port.portKey)) {
                       Set<String> portkeySet =
                               _dvsPortkeyMap.get(portBacking.port.switchUuid);
                       if (portkeySet == null) {
                           portkeySet = new TreeSet<String>();
                           _dvsPortkeyMap.put(portBacking.port.switchUuid, portkeySet);
                       }
                       portkeySet.add(portBacking.port.portKey);
                   }
               }
           }
       }

       /**
        * Waits on each port future in turn and gathers every returned port into one array. A
        * failed or null result is skipped, so the array can be empty but is never null once this
        * step runs.
        */
       private void processPortsFutures(List<ClientFutureImpl<DistributedVirtualPort[]>> futureList) {
           List<DistributedVirtualPort> portList = new ArrayList<DistributedVirtualPort>();
           for (ClientFutureImpl<DistributedVirtualPort[]> future: futureList) {
               try {
                   // Blocks until that switch's fetchPorts call completes or fails.
                   DistributedVirtualPort[] ports = future.get();
                   if (ports == null) {
                       continue;
                   }

                   // Drop the port configuration from each returned port
                   for (DistributedVirtualPort port : ports) {
                       // Each port's configuration is cleared before the port goes into the
                       // context, so only the remaining port fields reach the client.
                       port.config = null;
                       portList.add(port);
                   }
               } catch (Exception ex) {
                   _logger.error(ex);
               }
           }

           _distributedVirtualPort =
                   portList.toArray(new DistributedVirtualPort[portList.size()]);
       }

       /**
        * Waits for the config option and keeps only the Ethernet card device options. For example,
        * options for a disk, a CD drive and two adapter kinds give an array of two. A failed call,
        * or an option with no hardware or device options, leaves _hardwareOptions null rather than
        * empty.
        */
       private void processVmConfigOptions(ClientFutureImpl<ConfigOption> future) {
           if (future == null) {
               return;
           }

           ConfigOption option = null;
           try {
               option = future.get();
           } catch (Exception ex) {
               _logger.error(ex);
           }
           if (option == null || option.hardwareOptions == null
                   || option.hardwareOptions.virtualDeviceOption == null) {
               // no device options to copy
               return;
           }

           List<VirtualDeviceOption> deviceOptionList = new ArrayList<VirtualDeviceOption>();
           for (VirtualDeviceOption deviceOption : option.hardwareOptions.virtualDeviceOption) {
               if (deviceOption instanceof VirtualEthernetCardOption) {
                   deviceOptionList.add(deviceOption);
               }
           }

           _hardwareOptions = deviceOptionList.toArray(
                   new VirtualDeviceOption[deviceOptionList.size()]);
       }

       /**
        * Waits for the config target and copies its SR-IOV and PCI passthrough lists. A failure is
        * logged and leaves both fields null.
        */
       private void processVmConfigTarget(ClientFutureImpl<ConfigTarget> future) {
           if (future == null) {
               return;
           }

           ConfigTarget target = null;
           try {
               target = future.get();
               if (target != null) {
                   _sriov = target.sriov;
                   _pciPassthrough = target.pciPassthrough;
               }
           } catch (Exception ex) {
               _logger.error(ex);
           }
       }


       /**
        * Copies the collected fields into a new context. Plain assignment means the context shares
        * these arrays rather than holding copies.
        */
       private VmNptContext asVmNptContext() {
           VmNptContext nptContext = new VmNptContext();
           nptContext.deviceStates = this._deviceStates;
           nptContext.distributedVirtualPort = this._distributedVirtualPort;
           nptContext.hardwareOptions = this._hardwareOptions;
           nptContext.hostCapability = this._hostCapability;
           nptContext.pciPassthrough = this._pciPassthrough;
           nptContext.sriov = this._sriov;
           return nptContext;
       }
   }
}

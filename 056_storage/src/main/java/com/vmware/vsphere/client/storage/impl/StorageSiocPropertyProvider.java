/*
 * Computes storage I/O control figures for virtual machines relative to one datastore: each VM's
 * summed disk shares, its IOPS limit as display text, and its percentage of the datastore's
 * shares. The provider registers for the VirtualMachine type, and getProperties keeps only VM
 * references and known property names, then reads the datastore from the property parameters. It
 * then fetches the datastore shares (only when the percentage is requested) and all VMs' disks in
 * one query, and lets computeProperties build one result item per VM. Disk helpers count only
 * file-backed disks stored on that datastore, and every early exit returns null instead of an
 * empty result.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.storage.i18n.I18nUtil;
import com.vmware.vsphere.client.storage.sioc.Constants;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageSiocPropertyProvider implements PropertyProviderAdapter {
   private final static Log _logger = LogFactory.getLog(StorageSiocPropertyProvider.class);
   /**
    * Used for the two queries this provider issues: VM virtual disks and datastore shares.
    */
   private final DataService _dataService;

   public StorageSiocPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Registration is what makes the data service route VM property requests here; a null registry
    * is rejected with an IllegalArgumentException instead of being ignored.
    */
   public void setDataServiceExtensionRegistry(DataServiceExtensionRegistry registry) {
      if (registry != null) {
         registry.registerDataAdapter(this, getProvidedTypeInfos());
      } else {
         throw new IllegalArgumentException("DataServiceExtensionRegistry null reference provided.");
      }
   }

   /**
    * A single TypeInfo, declaring the VirtualMachine type with the property names from
    * Constants.ALL_PROPERTIES.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = VirtualMachine.class.getSimpleName();
      ti.properties = Constants.ALL_PROPERTIES;

      return new TypeInfo[] { ti };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);

      // get the requested objects along with their properties
      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;
      // An empty objects array passes this check, but it then yields no VM references and returns
      // null further down.
      if (objects == null || properties == null || properties.length == 0) {
         _logger.error("Empty objects or properties set.");
         return null;
      }

      // Filter for VirtualMachine type objects only.
      List<ManagedObjectReference> vmRefs = new ArrayList<ManagedObjectReference>();

      for (Object obj : objects) {
         if (!(obj instanceof ManagedObjectReference)) {
            _logger.warn("ManagedObjectReference expected but found: " + obj);
            continue;
         }

         ManagedObjectReference moRef = (ManagedObjectReference) obj;
         // The type is compared as a Class, so only references that ManagedObjectUtil resolves to
         // VirtualMachine are kept.
         if (!VirtualMachine.class.equals(ManagedObjectUtil.getType(moRef))) {
            _logger.warn("Expected VirtualMachine moRef but got: " + moRef);
            continue;
         } else {
            vmRefs.add(moRef);
         }
      }

      if (vmRefs.isEmpty()) {
         _logger.warn("No objects left after filtering.");
         return null;
      }

      // create a dictionary with the requested
      // properties and their parameter (null if no parameter provided)
      Map<String, Object> requestedProperties = new HashMap<String, Object>();
      // Names outside ALL_PROPERTIES_SET are dropped. A parameter is recorded only for a name
      // already kept, so a parameter for an unknown property is discarded, and a later spec's
      // parameter for the same name overwrites an earlier one.
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            if (Constants.ALL_PROPERTIES_SET.contains(propName)) {
               requestedProperties.put(propName, null);
            }
         }

         // A spec without parameters is treated as an empty parameter list.
         ParameterSpec[] params = propSpec.parameters != null ? propSpec.parameters : new ParameterSpec[0];
         for (ParameterSpec param : params) {
            if (requestedProperties.containsKey(param.propertyName)) {
               requestedProperties.put(param.propertyName, param.parameter);
            }
         }
      }

      if (requestedProperties.isEmpty()) {
         _logger.warn("No properties left after filtering.");
         return null;
      }

      // get the datastore context object
      // (assumed that a single context object is provided).
      ManagedObjectReference datastoreRef = getSingleDatastoreParameter(requestedProperties);

      if (datastoreRef == null) {
         _logger.warn("No Datastore context object provided.");
         return null;
      }

      // get datastore shares value
      Long datastoreSharesValue = null;
      // When the percentage is not requested, the shares stay null and no datastore query is made.
      if (requestedProperties.containsKey("sioc.datastorePercentShares")) {
         datastoreSharesValue = getDatastoreShares(datastoreRef);
      }

      // Returns null when the query fails or yields nothing, which ends the request below.
      Map<ManagedObjectReference, VirtualDisk[]> disksByVmRef = getVmDisks(vmRefs);

      if (disksByVmRef == null || disksByVmRef.isEmpty()) {
         _logger.warn("No VirtualDisk data to collect.");
         return null;
      }

      // calculate properties for each virtual machine
      List<ResultItem> items = computeProperties(vmRefs, requestedProperties, disksByVmRef, datastoreRef,
            datastoreSharesValue);

      ResultSet result = new ResultSet();
      result.items = items.toArray(new ResultItem[0]);

      // Allow gc
      disksByVmRef.clear();
      vmRefs.clear();
      requestedProperties.clear();

      return result;
   }

   /**
    * Scans every parameter value and ignores anything that is not a Datastore reference. Several
    * parameters pointing at the same datastore yield that datastore. Two different datastores, for
    * example A then B, yield null, and so does having none.
    */
   private static ManagedObjectReference getSingleDatastoreParameter(Map<String, Object> requestedProperties) {
      ManagedObjectReference datastoreRef = null;
      for (Object parameter : requestedProperties.values()) {

         if (parameter == null || !(parameter instanceof ManagedObjectReference) ||
               !ManagedObjectUtil.getType((ManagedObjectReference) parameter).equals(Datastore.class)) {
            continue;
         }

         if (datastoreRef == null) {
            datastoreRef = (ManagedObjectReference) parameter;
         } else if (!ManagedObjectUtil.areEqual(datastoreRef, (ManagedObjectReference) parameter)) {
            _logger.warn("Expected a single context object but found another one.");
            datastoreRef = null;
            break;
         }
      }
      return datastoreRef;
   }

   /**
    * Builds one item per VM, in request order, holding only the requested properties. A VM absent
    * from the disk map gets an empty disk array, so its shares come out as 0, its limit as "0" and
    * its percentage as 0.0 or -1.
    */
   private List<ResultItem> computeProperties(List<ManagedObjectReference> vmRefs, Map<String, Object> requestedProperties, Map<ManagedObjectReference, VirtualDisk[]> disksByVmRef,
         ManagedObjectReference datastoreRef, Long datastoreShares) {
      List<ResultItem> items = new ArrayList<ResultItem>();
      for (ManagedObjectReference vmRef : vmRefs) {

         VirtualDisk[] disks = disksByVmRef.get(vmRef);
         if (disks == null) {
            disks = new VirtualDisk[0];
         }
         List<PropertyValue> propValues = new ArrayList<PropertyValue>();

         if (requestedProperties.containsKey("sioc.sharesValue")) {
            long vmShares = calculateVmShares(disks, datastoreRef);
            propValues.add(StorageUtil.createPropValue("sioc.sharesValue", vmShares, vmRef));
         }

         if (requestedProperties.containsKey("sioc.limitIOPs")) {
            String limitIOPs = calculateLimitIOPs(disks, datastoreRef);
            propValues.add(StorageUtil.createPropValue("sioc.limitIOPs", limitIOPs, vmRef));
         }

         if (requestedProperties.containsKey("sioc.datastorePercentShares")) {
            double dsPercentShares = calculateDsPercentShares(disks, datastoreRef, datastoreShares);
            propValues.add(StorageUtil.createPropValue("sioc.datastorePercentShares", dsPercentShares, vmRef));
         }

         ResultItem ri = new ResultItem();
         ri.resourceObject = vmRef;
         ri.properties = propValues.toArray(new PropertyValue[0]);
         items.add(ri);
      }
      return items;
   }

   /**
    * Calculates a virtual machine's percent shares in the context datastore.
    * <p>
    * Returns -1 if the datastore's shares value is zero or null.
    */
   private static double calculateDsPercentShares(VirtualDisk[] virtualDisks,
         ManagedObjectReference datastoreRef, Long datastoreShares) {
      long vmShares = calculateVmShares(virtualDisks, datastoreRef);

      double vmDsPercentShares = -1;
      // Example: VM shares 1000 and datastore shares 4000 give (1000 / 4000.0) * 100 = 25.0. The
      // double conversion avoids integer division truncating the ratio to 0.
      vmDsPercentShares = (datastoreShares == null || datastoreShares == 0)
            ? vmDsPercentShares : (vmShares / datastoreShares.doubleValue()) * 100;

      return vmDsPercentShares;
   }

   /**
    * Any counted disk without a storage I/O allocation makes the whole result the "not supported"
    * text. That text takes precedence over "unlimited", which takes precedence over the sum.
    * Example: limits 500 and 300 give "800", limits 500 and -1 give the unlimited text, and a VM
    * with no disk on the datastore gives "0".
    */
   private static String calculateLimitIOPs(VirtualDisk[] virtualDisks, ManagedObjectReference datastoreRef) {
      long vmLimitIOPs = 0;
      Boolean vmIOPsSupported = true;
      Boolean vmIOpsUnlimited = false;

      for (VirtualDisk vDisk : virtualDisks) {
         if (!isValidDisk(vDisk, datastoreRef)) {
            continue;
         }

         if (vDisk.storageIOAllocation == null) {
            vmIOPsSupported = false;
         } else if (vDisk.storageIOAllocation.limit == -1) {
            vmIOpsUnlimited = true;
         } else {
            vmLimitIOPs += vDisk.storageIOAllocation.limit;
         }
      }

      String vmIOPsLimitText;
      if (!vmIOPsSupported) {
         vmIOPsLimitText = I18nUtil.getLocalizedString("sioc.iopsLimitNotSupported");
      } else {
         vmIOPsLimitText = vmIOpsUnlimited ? I18nUtil.getLocalizedString("sioc.iopsLimitUnlimited") : String.valueOf(vmLimitIOPs);
      }

      return vmIOPsLimitText;
   }

   /**
    * Sums shares over disks on the datastore, preferring the storage I/O allocation's shares and
    * falling back to the disk's own shares. A disk with neither adds nothing. Example: 1000 from
    * an allocation plus 2000 from a disk gives 3000.
    */
   private static long calculateVmShares(VirtualDisk[] virtualDisks, ManagedObjectReference datastoreRef) {
      long vmShares = 0;

      for (VirtualDisk vDisk : virtualDisks) {
         if (!isValidDisk(vDisk, datastoreRef)) {
            continue;
         }

         if (vDisk.storageIOAllocation != null && vDisk.storageIOAllocation.shares != null) {
            vmShares += vDisk.storageIOAllocation.shares.shares;
         } else if (vDisk.shares != null) {
            vmShares += vDisk.shares.shares;
         }
      }
      return vmShares;
   }

   /**
    * Also filters out the null slots that getVmDisks leaves for non-disk devices. Only file-backed
    * disks whose backing datastore equals the context datastore count.
    */
   private static boolean isValidDisk(VirtualDisk virtualDisk, ManagedObjectReference datastoreRef) {
      if (virtualDisk == null || datastoreRef == null) {
         return false;
      }

      VirtualDevice.BackingInfo fileBackingInfo = virtualDisk.backing;
      return fileBackingInfo != null && fileBackingInfo instanceof VirtualDevice.FileBackingInfo &&
            ManagedObjectUtil.areEqual(((VirtualDevice.FileBackingInfo) virtualDisk.backing).datastore, datastoreRef);

   }

   /**
    * Returns null when the list is empty, when the query throws (the error is logged, not
    * rethrown) or when no values come back. Values that are null or not device arrays are skipped,
    * so those VMs are missing from the map.
    */
   private Map<ManagedObjectReference, VirtualDisk[]> getVmDisks(List<ManagedObjectReference> vmRefs) {
      Map<ManagedObjectReference, VirtualDisk[]> disksByVmRef = null;
      if (CollectionUtils.isNotEmpty(vmRefs)) {
         PropertyValue[] vmDisks = null;

         try {
            vmDisks = QueryUtil.getProperty(_dataService, vmRefs.toArray(), "virtualDisks");
         } catch (Exception e) {
            _logger.error("Property retrieval failed for objects: " + vmRefs, e);
         }

         if (vmDisks != null && vmDisks.length > 0) {
            disksByVmRef = new HashMap<ManagedObjectReference, VirtualDisk[]>(vmDisks.length);

            for (PropertyValue propValue : vmDisks) {
               if (propValue == null || propValue.value == null) {
                  _logger.warn("Unexpected null property value retrieved.");
                  continue;
               } else if (!(propValue.value instanceof VirtualDevice[])) {
                  _logger.warn("Expected VirtualDevice array but got: " + propValue.value.getClass());
                  continue;
               }

               VirtualDevice[] vDevices = (VirtualDevice[]) propValue.value;
               // The array keeps the device array's length. Positions holding non-disk devices
               // stay null rather than being compacted.
               VirtualDisk[] disks = new VirtualDisk[vDevices.length];

               for (int i = 0; i < vDevices.length; i++) {
                  VirtualDevice vDevice = vDevices[i];
                  if (!(vDevice instanceof VirtualDisk)) {
                     _logger.warn("Expected VirtualDisk but got: " + vDevice);
                     continue;
                  } else {
                     disks[i] = (VirtualDisk) vDevice;
                  }
               }
               // Keyed by the returned resource object. computeProperties looks entries up with
               // the request's VM references, so a VM is found only when the two references are
               // equal as map keys.
               disksByVmRef.put((ManagedObjectReference) propValue.resourceObject, disks);
            }
         }
      }
      return disksByVmRef;
   }

   /**
    * Returns null when the query fails. computeProperties then reports -1 for the percentage.
    */
   private Long getDatastoreShares(ManagedObjectReference datastoreRef) {
      Long shares = null;
      try {
         // A value that is not a Long raises a ClassCastException inside the try, so it is logged
         // and null is returned.
         shares = (Long) QueryUtil.getProperty(_dataService, datastoreRef, "sharesValue");
      } catch (Exception e) {
         _logger.error("Could not retrieve property for object: " + datastoreRef, e);
      }
      return shares;
   }
}

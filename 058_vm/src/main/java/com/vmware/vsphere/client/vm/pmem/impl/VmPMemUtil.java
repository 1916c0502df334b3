package com.vmware.vsphere.client.vm.pmem.impl;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualNVDIMM;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vsphere.client.vm.pmem.VmPmemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class providing the functionality required for identifying the PMem VMs.
 */
public class VmPMemUtil {

   // property path definitions
   private static final String VM_NAME = "name";
   /**
    * These paths are both requested from the data service and matched against propertyName in the
    * results, so the two uses must stay identical.
    */
   private static final String VM_DEVICES_PROPERTY = "config.hardware.device";
   private static final String DATASTORE_TYPE_PROPERTY = "summary.type";
   
   // PMem datastore type
   private static final String PMEM_DS_TYPE = "PMEM";
   
   /**
    * Find PMem VMs
    * - have NvDIMM device
    * - have disks on PMem datastore
    * @param vmConstraint
    * @param queryExecutor
    * @param querySpecBuilder
    * @return
    * @throws Exception 
    */
   public static VmPmemData[] filterPMemVMs(Constraint vmConstraint, QueryExecutor queryExecutor,
                                            QuerySpecBuilder querySpecBuilder) throws Exception {
      // id's of VMs to be marked as PMem
      Set<ManagedObjectReference> pMemVms = new HashSet<ManagedObjectReference>();
      
      // map vm id to vm name
      HashMap<ManagedObjectReference, String> vmNames = new HashMap<ManagedObjectReference, String>();
      // map vm id to devices
      HashMap<ManagedObjectReference, VirtualDevice[]> vmDevices = new HashMap<ManagedObjectReference, VirtualDevice[]>();
      // Fills both maps. A VM whose device property is absent gets no vmDevices entry and is
      // therefore never considered below.
      retrieveVmNamesAndDevices(vmConstraint, queryExecutor, querySpecBuilder, vmNames, vmDevices);

      // map datastore id to vm id
      Map<ManagedObjectReference, List<ManagedObjectReference>> datastoresToVmsMap =
            new HashMap<ManagedObjectReference, List<ManagedObjectReference>>();
      
      // vm is pmem if it:
      // - has NvDimm device
      // - has at least one vm disk on PMem datastore
      for (ManagedObjectReference vmRef : vmDevices.keySet()) {
         // An NVDIMM alone makes the VM PMem, so its disk datastores are not collected or queried.
         if (containNvDimmDevice(vmDevices.get(vmRef))) {
            pMemVms.add(vmRef);
            continue; // no need to process the datastores for this vm
         }
         
         // collect datastores for the disks of the vm
         Set<ManagedObjectReference> vmDisksDatastores = getDatastoresForVmDisks(vmDevices.get(vmRef));
         // Indexing datastore to VMs lets all datastores be typed in one property query instead of
         // one query per VM.
         for (ManagedObjectReference dsRef : vmDisksDatastores) {
             if (!datastoresToVmsMap.containsKey(dsRef)) {
                datastoresToVmsMap.put(dsRef, new ArrayList<ManagedObjectReference>());
             }
             datastoresToVmsMap.get(dsRef).add(vmRef);
         }
      }
      
      // filter the PMem datastores
      List<ManagedObjectReference> pmemDatastores = filterPMemDatastores(datastoresToVmsMap.keySet().toArray(),
                                                                         queryExecutor);
      // add the VMs in the PMem datastores to the result
      for (ManagedObjectReference pmemDatastoreRef : pmemDatastores) {
         for (ManagedObjectReference pmemVmRef : datastoresToVmsMap.get(pmemDatastoreRef)) {
             // The set absorbs duplicates, so a VM with disks on two PMem datastores appears once.
             pMemVms.add(pmemVmRef);
         }
      }
      
      // complete VmPmemData vm objects
      return buildVmPmemData(pMemVms, vmNames);
   }
   
   /**
    * Buld VmPmemData object.
    * @param pmemVms
    * @param vmNames
    * @return
    */
   private static VmPmemData[] buildVmPmemData(Set<ManagedObjectReference> pmemVms,
                                               Map<ManagedObjectReference, String> vmNames) {
      // Order follows HashSet iteration and is unspecified. The name is null when the name
      // property was not returned for that VM.
      VmPmemData [] result = new VmPmemData[pmemVms.size()];
      int i = 0;
      for(ManagedObjectReference vmRef: pmemVms) {
         result[i] = new VmPmemData();
         result[i].vmRef = vmRef;
         result[i].name = vmNames.get(vmRef);
         i++;
      }
      return result;
   }
   
   /**
    * Retrieve vm names and devices.
    * @param vmConstraint
    * @param queryExecutor
    * @param querySpecBuilder
    * @param vmNames
    * @param vmDevices
    * @throws Exception 
    */
   private static void retrieveVmNamesAndDevices(Constraint vmConstraint, QueryExecutor queryExecutor,
                                               QuerySpecBuilder querySpecBuilder, Map<ManagedObjectReference, String> vmNames,
                                               Map<ManagedObjectReference, VirtualDevice[]> vmDevices) throws Exception {
      QuerySpec vmDataSpec = querySpecBuilder.buildQuerySpec(vmConstraint,
            new String[] { VM_NAME, VM_DEVICES_PROPERTY });
      
      ResultSet vmDataResultSet = queryExecutor.getData(vmDataSpec);
      // No data leaves both maps empty, and filterPMemVMs then returns an empty array.
      if (vmDataResultSet == null || vmDataResultSet.items == null) {
         return;
      }
      for (ResultItem resultItem : vmDataResultSet.items) {
         // resourceObject is cast to a VM reference; any other type throws ClassCastException out
         // of filterPMemVMs.
         ManagedObjectReference vmRef = (ManagedObjectReference)resultItem.resourceObject;
         if (resultItem.properties != null) {
            for (PropertyValue propValue : resultItem.properties) {
               if (VM_NAME.equals(propValue.propertyName)) {
                  vmNames.put(vmRef, (String)propValue.value);
               } else if (VM_DEVICES_PROPERTY.equals(propValue.propertyName)) {
                  vmDevices.put(vmRef, (VirtualDevice[])propValue.value);
               }
            }
         }
      }
   }

   /**
    * Check if the vm has NvDimm device.
    * @param vmDevices
    * @return
    */
   private static boolean containNvDimmDevice(VirtualDevice[] vmDevices) {
      // A VM without a device list counts as having no NVDIMM.
      if (vmDevices == null) {
         return false;
      }
      for (VirtualDevice device: vmDevices) {
         if (device instanceof VirtualNVDIMM) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Get the datastores of the vm disks.
    * @param vmDevices
    * @return
    */
   private static Set<ManagedObjectReference> getDatastoresForVmDisks(VirtualDevice[] vmDevices) {
      HashSet<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();
      if (vmDevices == null) {
         return result;
      }
      for (VirtualDevice device: vmDevices) {
         if (device instanceof VirtualDisk) {
            VirtualDisk virtualDisk = (VirtualDisk)device;
            // Only file-backed disks are considered, because only that backing carries a datastore
            // reference.
            if (virtualDisk.backing != null && virtualDisk.backing instanceof VirtualDevice.FileBackingInfo) {
               VirtualDevice.FileBackingInfo diskBackingInfo = (VirtualDevice.FileBackingInfo)virtualDisk.backing;
               if (diskBackingInfo.datastore != null) {
                  result.add(diskBackingInfo.datastore);
               }
            }
         }
      }
      return result;
   }

   /**
    * Filter PMem datastores
    * @param datastoreRefs
    * @param queryExecutor
    * @return
    * @throws Exception 
    */
   private static List<ManagedObjectReference> filterPMemDatastores(Object[] datastoreRefs,
                                                                    QueryExecutor queryExecutor) throws Exception {
      List<ManagedObjectReference> pmemDatastores = new ArrayList<ManagedObjectReference>();
      // The query is skipped when no disk datastores were collected, for example when every VM had
      // an NVDIMM.
      if (datastoreRefs == null || datastoreRefs.length == 0) {
         return pmemDatastores;
      }
      PropertyValue[] datastoreProperties = queryExecutor.getProperty(
                              datastoreRefs, DATASTORE_TYPE_PROPERTY);
      if (datastoreProperties == null) {
         return pmemDatastores;
      }
      for (PropertyValue propValue : datastoreProperties) {
         // The type comparison ignores case, so "pmem" and "PMEM" both match.
         if (DATASTORE_TYPE_PROPERTY.equals(propValue.propertyName) &&
             PMEM_DS_TYPE.equalsIgnoreCase((String)propValue.value)) {
            // The reference reported by the query is returned and later used as a key into
            // datastoresToVmsMap.
            pmemDatastores.add((ManagedObjectReference) propValue.resourceObject);
         }
      }
      return pmemDatastores;
   }
}

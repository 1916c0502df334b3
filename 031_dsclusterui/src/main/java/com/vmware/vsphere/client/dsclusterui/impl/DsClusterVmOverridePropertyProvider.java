/*
 * Serves the StoragePod/vmOverrides property for exactly one datastore cluster. It loads the
 * cluster's default-overrides model and collects the VM references from its vmConfig entries. It
 * then fetches per-VM data for all of those VMs in one query and passes the model and that data to
 * DsVmOverridesUtil, which builds the list items. The items come back as a single array inside a
 * one-element collection.
 */
package com.vmware.vsphere.client.dsclusterui.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.dsclusterui.model.configuration.DsClusterDefaultOverridesData;
import com.vmware.vsphere.client.dsclusterui.model.configuration.VmOverrideData;
import com.vmware.vsphere.client.dsclusterui.model.configuration.VmOverridesListItemData;
import com.vmware.vsphere.client.dsclusterui.util.DsVmOverridesUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Property provider for the VM overrides panel
 */
public class DsClusterVmOverridePropertyProvider {
   private QueryBindingService _queryBindingService;

   public DsClusterVmOverridePropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory) {
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   /**
    * Data provider for the VM Overrides List Item Data
    *
    * @param objects - mor of the datastore cluster
    *
    * @return an array of the corresponding list data
    */
   @PropertyProvider("StoragePod/vmOverrides")
   public Collection<VmOverridesListItemData[]> getVmOverrides(Collection<ManagedObjectReference> objects) {
      // Null, empty or multi-element input is rejected before any query runs.
      if (objects == null || objects.size() != 1) {
         throw new IllegalArgumentException("getVmOverrides accepts only a single Storage parameter.");
      }

      Collection<DsClusterDefaultOverridesData> clusterData = _queryBindingService
         .prepare(DsClusterDefaultOverridesData.class).fetch(objects);

      // Only the first fetched model is used; an empty fetch result would make next() throw
      // NoSuchElementException.
      Collection<VmOverridesListItemData> result = getVmOverrideListData(clusterData.iterator().next());
      // A cluster with no overrides yields a collection holding one empty array, not an empty
      // collection.
      return Collections.singleton(result.toArray(new VmOverridesListItemData[0]));
   }

   /**
    * Creates the corresponding list model data for the given cluster
    */
   private Collection<VmOverridesListItemData> getVmOverrideListData(
      DsClusterDefaultOverridesData clusterData) {
      // A set, so a VM named by several vmConfig entries is fetched only once.
      Set<ManagedObjectReference> vmRefs = new HashSet<>();
      VmConfigInfo[] vmConfigInfos = clusterData.vmConfig;
      // Returning early also keeps getDataForVms from receiving an empty set, which its assertion
      // forbids.
      if (vmConfigInfos == null || vmConfigInfos.length == 0) {
         return Collections.emptyList();
      }

      for (VmConfigInfo vmConfigInfo : vmConfigInfos) {
         vmRefs.add(vmConfigInfo.vm);
      }

      Map<ManagedObjectReference, VmOverrideData> vmData = getDataForVms(vmRefs);
      return DsVmOverridesUtil.buildVmOverridesList(clusterData, vmData);
   }

   private Map<ManagedObjectReference, VmOverrideData> getDataForVms(Set<ManagedObjectReference> vms) {
      // The precondition is checked only when assertions are enabled.
      assert(!vms.isEmpty());

      Map<ManagedObjectReference, VmOverrideData> result = new HashMap<>();
      Collection<VmOverrideData> objectModels = _queryBindingService.prepare(VmOverrideData.class).fetch(vms);
      // Indexes each fetched model by its provider reference; two models with the same reference
      // would leave only the later one.
      for (VmOverrideData model : objectModels) {
         result.put((ManagedObjectReference) model.provider, model);
      }
      return result;
   }
}

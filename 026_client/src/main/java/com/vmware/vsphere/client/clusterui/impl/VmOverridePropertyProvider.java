/*
 * Serves two data-service property providers for the cluster UI, and both answer through one
 * QueryBindingService obtained at construction. For a single cluster, getVmOverrides fetches its
 * DRS, DAS and orchestration per-VM settings. It collects the distinct VMs those settings name,
 * fetches display data for those VMs in one query, and hands both to VmOverridesUtil to build the
 * list rows. For a batch of VMs, getIsVmcpSupportedForVm fetches support data and returns one
 * Boolean per input, in input order.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.cluster.DasVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.DrsVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.VmOrchestrationInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.clusterui.model.configuration.VmOverrideListItemData;
import com.vmware.vsphere.client.clusterui.model.configuration.VmOverrideTargetData;
import com.vmware.vsphere.client.clusterui.model.monitor.ClusterOverrideData;
import com.vmware.vsphere.client.clusterui.model.services.VmVmcpSupportData;
import com.vmware.vsphere.client.clusterui.util.VmOverridesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provider class to fetch VM overrides
 */
public final class VmOverridePropertyProvider {

   /**
    * Shared by every query in this class; it is set once from the factory and never replaced.
    */
   private final QueryBindingService _queryBindingService;


   public VmOverridePropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory) {
      this._queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }


   @PropertyProvider("ClusterComputeResource/vmOverrides")
   public Collection<VmOverrideListItemData[]> getVmOverrides(Collection<ManagedObjectReference> objects) {
      // Exactly one cluster is accepted, because the result is built for that cluster alone and
      // returned as a single element; null, empty or multi-object input throws.
      if (objects == null || objects.size() != 1) {
         throw new IllegalArgumentException("getVmOverrides accepts only a single ClusterComputeResource parameter.");
      }
      Collection<ClusterOverrideData> clusterData = _queryBindingService
            .prepare(ClusterOverrideData.class)
            .fetch(objects);

      // Only the first fetched element is used, matching the one input cluster.
      Collection<VmOverrideListItemData> result = getVmOverrideListData(clusterData.iterator().next());
      // The whole override list becomes one array wrapped in a one-element collection, so the
      // output still has one entry per input object.
      return Collections.singleton(result.toArray(new VmOverrideListItemData[0]));
   }

   @PropertyProvider("VirtualMachine/isVmcpSupportedForVm")
   public Collection<Boolean> getIsVmcpSupportedForVm(Collection<ManagedObjectReference> objects) {
      Collection<VmVmcpSupportData> vmcpSupportData = _queryBindingService
            .prepare(VmVmcpSupportData.class)
            .fetch(objects);

      // Presized to the fetched count; a null fetch result leaves the map empty.
      Map<Object, Boolean> vmcpDataByVm = new HashMap<>(vmcpSupportData != null ? vmcpSupportData.size() : 0);
      if (vmcpSupportData != null) {
         for (VmVmcpSupportData data : vmcpSupportData) {
            // Keyed by the provider reference each row carries, so the loop below can match rows
            // against the input references.
            vmcpDataByVm.put(data.provider, data.isVmcpSupportedForVm());
         }
      }

      // Reorder in the order of "objects" param.
      Collection<Boolean> resultItems = new ArrayList<>(objects.size());
      for (ManagedObjectReference vm : objects) {
         // A VM absent from the fetched data yields null at its position rather than being
         // dropped, which keeps the list aligned with the input.
         resultItems.add(vmcpDataByVm.get(vm));
      }
      return resultItems;
   }

   private Collection<VmOverrideListItemData> getVmOverrideListData(ClusterOverrideData clusterData) {
      // A set, so a VM that has a DRS entry, a DAS entry and an orchestration entry is queried and
      // keyed only once.
      Set<ManagedObjectReference> vmRefs = new HashSet<>();

      DrsVmConfigInfo[] drsVmConfigInfos = clusterData.drsVmConfigInfos;
      DasVmConfigInfo[] dasVmConfigInfos = clusterData.dasVmConfigInfos;
      VmOrchestrationInfo[] vmOrchestrationInfos = clusterData.resOrchVmConfig;
      // With none of the three override arrays present there is nothing to show, so the VM query
      // is skipped.
      if (drsVmConfigInfos == null && dasVmConfigInfos == null && vmOrchestrationInfos == null) {
         return Collections.emptyList();
      }

      if (drsVmConfigInfos != null) {
         for (DrsVmConfigInfo drsVmConfigInfo : drsVmConfigInfos) {
            vmRefs.add(drsVmConfigInfo.getKey());
         }
      }
      if (dasVmConfigInfos != null) {
         for (DasVmConfigInfo dasVmConfigInfo : dasVmConfigInfos) {
            vmRefs.add(dasVmConfigInfo.getKey());
         }
      }
      if (vmOrchestrationInfos != null) {
         for (VmOrchestrationInfo vmOrchestrationInfo : vmOrchestrationInfos) {
            // Orchestration entries expose their VM through getVm rather than getKey.
            vmRefs.add(vmOrchestrationInfo.getVm());
         }
      }

      Map<ManagedObjectReference, VmOverrideTargetData> vmData = getTargetDataForVms(vmRefs);

      return VmOverridesUtil.buildVmOverrides(clusterData, vmData);
   }

   private Map<ManagedObjectReference, VmOverrideTargetData> getTargetDataForVms(Set<ManagedObjectReference> vms) {
      assert !vms.isEmpty();
      Map<ManagedObjectReference, VmOverrideTargetData> result = new HashMap<>();
      // One batched query covers all collected VMs.
      Collection<VmOverrideTargetData> objectModels = _queryBindingService.prepare(
            VmOverrideTargetData.class).fetch(vms);

      for (VmOverrideTargetData model : objectModels) {
         // The provider is cast to ManagedObjectReference so results can be looked up by the same
         // keys the override entries use.
         result.put((ManagedObjectReference) model.getProvider(), model);
      }
      return result;
   }

}

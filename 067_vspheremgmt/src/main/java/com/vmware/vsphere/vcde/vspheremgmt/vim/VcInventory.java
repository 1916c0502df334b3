/*
 * Declares the vCenter inventory lookups used by this module, all addressed by
 * ManagedObjectReference. Some return binding objects directly, while others return a Future to be
 * awaited. Most methods take a single reference; a few take none or a list of references.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.event.EventHistoryCollector;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * This interface hosts the API needed for interfacing with the VC inventory
 */
public interface VcInventory
{
   /**
    * Name of the cluster property that holds rule definitions; as an interface field it is
    * implicitly public, static and final.
    */
   static final String PROP_CLUSTER_RULEINFO = "configuration.rule";

   /**
    * The parameter is named hostMoRef here and in most methods below, whatever kind of object the
    * reference points to.
    */
   VirtualMachine getVm(ManagedObjectReference hostMoRef);

   /**
    * Retrieves the runtime info of a VM together with the reference of its cluster.
    */
   Map.Entry<RuntimeInfo, ManagedObjectReference> getVmRunTimeAndCluster(final ManagedObjectReference hostMoRef);

 
   /**
    * Returns a VirtualApp object corresponding to the provided ManagedObjectReference
    */
   VirtualApp getVirtualApp(ManagedObjectReference hostMoRef);

   /**
    * Asynchronous: the array of VM references is available only once the returned Future
    * completes.
    */
   Future<ManagedObjectReference[]> getResourcePoolVms(ManagedObjectReference hostMoRef);

   Future<ManagedObjectReference> getClusterRootRP(ManagedObjectReference hostMoRef);

   ResourcePool getResourcePool(ManagedObjectReference hostMoRef);

   ClusterComputeResource getCluster(ManagedObjectReference hostMoRef);

   ComputeResource getComputeResource(ManagedObjectReference hostMoRef);

   Future<List<ManagedObjectReference>> getClusters(ManagedObjectReference hostMoRef);

   /**
    * Takes no reference, unlike getClusters, which is scoped by the reference it is given.
    */
   Future<List<ManagedObjectReference>> getAllClusters();

   Future<List<ManagedObjectReference>> getDatacenters();

   Datacenter getDatacenter(ManagedObjectReference hostMoRef);

   Folder getFolder(ManagedObjectReference hostMoRef);

   HostSystem getHostSystem(ManagedObjectReference hostMoRef);

   Future<ManagedObjectReference> getVmRootFolder(ManagedObjectReference hostMoRef);

   Datastore getDatastore(ManagedObjectReference hostMoRef);

   Future<List<ManagedObjectReference>> getDistributedVirtualPortgroups(ManagedObjectReference hostMoRef);

   DistributedVirtualPortgroup getDistributedVirtualPortgroup(ManagedObjectReference hostMoRef);

   /**
    * Returns the list directly, while getNetworks and getDistributedVirtualPortgroups wrap theirs
    * in a Future.
    */
   List<ManagedObjectReference> getDatastores(ManagedObjectReference hostMoRef);

   Future<List<ManagedObjectReference>> getNetworks(ManagedObjectReference hostMoRef);

   DistributedVirtualSwitch getDvSwitch(ManagedObjectReference hostMoRef);

   Network getNetwork(ManagedObjectReference hostMoRef);

   Task getTask(ManagedObjectReference hostMoRef);

   /**
    * This method and the two after it each yield a datacenter reference, starting from a compute
    * resource, a cluster or a datastore reference respectively.
    */
   Future<ManagedObjectReference> getDatacenterForCompute(ManagedObjectReference hostMoRef);

   Future<ManagedObjectReference> getDatacenterForCluster(ManagedObjectReference hostMoRef);

   Future<ManagedObjectReference> getDatacenterForDatastore(ManagedObjectReference hostMoRef);

   EventHistoryCollector getEventHistoryCollector(ManagedObjectReference hostMoRef);

   /**
    * Retrieves the host cluster corresponding to a specific VM.
    */
   ManagedObjectReference getClusterForVm(ManagedObjectReference hostMoRef);

   /**
    * Map from each cluster reference to that cluster's list of rules, delivered asynchronously.
    */
   Future<Map<ManagedObjectReference, List<RuleInfo>>> getAllClustersRuleInfo();

   Future<List<TaskInfo>> getRecentTasks();

   /**
    * Takes a list of references and returns a list of references through a Future.
    */
   Future<List<ManagedObjectReference>> getHosts(List<ManagedObjectReference> input);

   /**
    * Returns a Future of a map keyed by String, unlike getHosts, which returns a plain list.
    */
   Future<Map<String, ManagedObjectReference>> getDataStores(List<ManagedObjectReference> input);
}

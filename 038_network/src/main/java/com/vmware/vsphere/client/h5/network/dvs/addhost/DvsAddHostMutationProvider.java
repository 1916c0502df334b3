/*
 * Turns a request to add hosts to a distributed switch, and to move their adapters, into one
 * composite command and applies it to that switch. apply reads the switch uuid and fetches network
 * models for the distinct hosts. It also reads portgroup keys for every distributed portgroup
 * named by a vnic or VM vnic assignment, and the device lists of the VMs being moved. All of this
 * goes to DvsAddHostSpecFactory. Each lookup is skipped when it has nothing to query, so the
 * factory may get an empty host collection or null arrays.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsAddAndManageHostsSpec;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.VmVnicAssignmentSpec;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.VnicAssignmentSpec;
import com.vmware.vsphere.client.h5.network.dvs.addhost.spec.DvsAddHostSpecFactory;
import com.vmware.vsphere.client.h5.network.dvs.addhost.spec.HostNetworkModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * Mutation provider used in the add host to dvs workflow.
 */
public class DvsAddHostMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(DvsAddHostMutationProvider.class);

   /**
    * Constructor-injected collaborators: the query executor reads single properties, the binding
    * service bulk-fetches host models, and the mutation service runs the built command.
    */
   private final QueryExecutor _queryExecutor;
   private final MutationService _mutationService;
   private final QueryBindingService _queryBindingService;

   public DvsAddHostMutationProvider(QueryExecutor queryExecutor, MutationService mutationService,
                                     QueryBindingService queryBindingService) {
      _queryExecutor = queryExecutor;
      _mutationService = mutationService;
      _queryBindingService = queryBindingService;
   }

   /**
    * The spec must be non-null, because its assignment arrays and areMemberHosts flag are read
    * directly, even though getHostsToMutate tolerates null.
    */
   public OperationResult apply(final ManagedObjectReference dvsRef,
                                final DvsAddAndManageHostsSpec dvsAddAndManageHostsSpec) throws Exception {

      String uuid = (String) _queryExecutor.getProperty(dvsRef, "uuid");

      Set<ManagedObjectReference> hostsToMutate = getHostsToMutate(dvsAddAndManageHostsSpec);
      Collection<HostNetworkModel> hostNetworkModels = new ArrayList<>();

      // With no hosts, the bulk fetch is never issued and the factory receives the empty list
      // created above.
      if (!hostsToMutate.isEmpty()) {
         hostNetworkModels =
            _queryBindingService.prepare(HostNetworkModel.class).fetch(hostsToMutate);
      }

      // Stays null when there are no assignments, or when none of them names a portgroup; the
      // factory must accept null here.
      PropertyValue[] dvPortgroupKeys = null;

      if (!ArrayUtils.isEmpty(dvsAddAndManageHostsSpec.vnicAssignmentSpecs) ||
         !ArrayUtils.isEmpty(dvsAddAndManageHostsSpec.vmVnicAssignmentSpecs)) {

         ManagedObjectReference[] dvPortgroupRefs =
            getAssignedDvPortgroupRefs(dvsAddAndManageHostsSpec.vnicAssignmentSpecs,
               dvsAddAndManageHostsSpec.vmVnicAssignmentSpecs);
         // The helper returns an empty array when every assignment is null or lacks a portgroup,
         // so this guard avoids a query with no targets.
         if (!ArrayUtils.isEmpty(dvPortgroupRefs)) {
            // Example: two host vnics on portgroup A and one VM vnic also on A collapse to a
            // single ref, so the key of A is queried once.
            dvPortgroupKeys = _queryExecutor.getProperty(dvPortgroupRefs, "key");
         }
      }

      PropertyValue[] vmDevices = null;
      if (!ArrayUtils.isEmpty(dvsAddAndManageHostsSpec.vmVnicAssignmentSpecs)) {
         ManagedObjectReference[] vmRefs = getMigratedVmRefs(dvsAddAndManageHostsSpec.vmVnicAssignmentSpecs);
         if (!ArrayUtils.isEmpty(vmRefs)) {
            // Reads the virtual hardware device list of each distinct VM whose vnics are being
            // reassigned; stays null when no assignment names a VM.
            vmDevices = _queryExecutor.getProperty(vmRefs, "config.hardware.device");
         }
      }

      BaseCommandSpec baseCommandSpec = DvsAddHostSpecFactory.createDvsAddHostSpec(dvsRef, dvsAddAndManageHostsSpec, uuid, hostNetworkModels, dvPortgroupKeys, vmDevices,
         dvsAddAndManageHostsSpec.areMemberHosts);

      return _mutationService.apply(dvsRef, baseCommandSpec);
   }

   /**
    * Returns an empty set for a null spec or an empty host array; duplicate host refs collapse
    * into one entry.
    */
   private Set<ManagedObjectReference> getHostsToMutate(DvsAddAndManageHostsSpec dvsAddAndManageHostsSpec) {
      Set<ManagedObjectReference> result = new HashSet<>();
      if (dvsAddAndManageHostsSpec != null && !ArrayUtils.isEmpty(dvsAddAndManageHostsSpec.hostsToMutate)) {
         result.addAll(Arrays.asList(dvsAddAndManageHostsSpec.hostsToMutate));
      }
      return result;
   }

   /**
    * Merges portgroup refs from both assignment kinds into one set and skips null specs or null
    * refs; the order of the returned array is unspecified.
    */
   private ManagedObjectReference[] getAssignedDvPortgroupRefs(VnicAssignmentSpec[] vnicAssignmentSpecs,
                                                               VmVnicAssignmentSpec[] vmVnicAssignmentSpecs) {
      Set<ManagedObjectReference> dvPortgroupRefs = new HashSet<>();

      if (!ArrayUtils.isEmpty(vnicAssignmentSpecs)) {
         for (VnicAssignmentSpec vnicAssignmentSpec : vnicAssignmentSpecs) {
            if (vnicAssignmentSpec == null || vnicAssignmentSpec.distributedPortgroupRef == null) {
               continue;
            }

            dvPortgroupRefs.add(vnicAssignmentSpec.distributedPortgroupRef);
         }
      }

      if (!ArrayUtils.isEmpty(vmVnicAssignmentSpecs)) {
         for (VmVnicAssignmentSpec vmVnicAssignmentSpec : vmVnicAssignmentSpecs) {
            if (vmVnicAssignmentSpec == null ||
               vmVnicAssignmentSpec.distributedPortgroupRef == null) {
               continue;
            }

            dvPortgroupRefs.add(vmVnicAssignmentSpec.distributedPortgroupRef);
         }
      }
      return dvPortgroupRefs.toArray(new ManagedObjectReference[dvPortgroupRefs.size()]);
   }

   /**
    * Collects the distinct VM refs named by the assignments and skips entries without a VM; an
    * empty or null input yields an empty array.
    */
   private ManagedObjectReference[] getMigratedVmRefs(VmVnicAssignmentSpec[] vmVnicAssignmentSpecs) {
      Set<ManagedObjectReference> vmRefs = new HashSet<>();
      if (!ArrayUtils.isEmpty(vmVnicAssignmentSpecs)) {
         for (VmVnicAssignmentSpec vmVnicAssignmentSpec : vmVnicAssignmentSpecs) {
            if (vmVnicAssignmentSpec == null ||
               vmVnicAssignmentSpec.vm == null) {
               continue;
            }

            vmRefs.add(vmVnicAssignmentSpec.vm);
         }
      }
      return vmRefs.toArray(new ManagedObjectReference[vmRefs.size()]);
   }
}

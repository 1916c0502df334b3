/*
 * Starts a host rectify task on the distributed switch manager that belongs to the switch's
 * server. It reports either the task or a fault in an OperationResult tied to the switch
 * reference. A null spec returns an invalid-entity fault without any server call.
 */
package com.vmware.vsphere.client.h5.network.dvs.summary;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.backend.DistributedVirtualSwitchManagerFactory;
import com.vmware.vsphere.client.h5.network.dvs.summary.spec.DvsRectifyOutOfSyncHostSpec;

public class RectifyOutOfSyncHostMutationProvider implements MutationProvider {

	private final MutationService _mutationService;
	private final DistributedVirtualSwitchManagerFactory _dvsManagerFactory;

	public RectifyOutOfSyncHostMutationProvider(final MutationService mutationService,
			DistributedVirtualSwitchManagerFactory dvsManagerFactory) {
		_mutationService = mutationService;
		_dvsManagerFactory = dvsManagerFactory;
	}

	public OperationResult apply(ManagedObjectReference dvsRef,  DvsRectifyOutOfSyncHostSpec spec) {
        OperationResult result = new OperationResult();
        // The entity is set first so that every result, including error results, identifies the
        // switch.
        result.entity = dvsRef;

        if (spec == null) {
        	result.error = MixedUtil.getInvalidEntityFault();
        	return result;
        }

        // The manager is looked up by the server GUID of the switch reference, so the call goes to
        // that switch's server.
        DistributedVirtualSwitchManager dvsManager = _dvsManagerFactory.getDistributedVirtualSwitchManager(dvsRef.getServerGuid());
        try {
        	// Any exception from rectifyHost is caught and stored on the result as a method fault
        	// instead of being thrown.
        	result.task = dvsManager.rectifyHost(spec.hosts);
        } catch (Exception e) {
        	result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

}

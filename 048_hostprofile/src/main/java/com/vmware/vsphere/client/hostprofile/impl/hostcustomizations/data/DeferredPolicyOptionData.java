package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data;

import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Map;

/**
 * Encapsulates the collected deferred policy options and the collected errors
 * for HostCustomizations. The userInputMap is a map of
 * ManagedObjectReference to an array of DeferredPolicyOptionParameter.
 * The faults is a list of the collected exceptions.
 */
public interface DeferredPolicyOptionData {
   /**
    * Collected data from user.
    * @return userInputMap
    */
   Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> getUserInputMap();
   /**
    * Collected errors.
    * @return faults
    */
   List<Exception> getFaults();
}

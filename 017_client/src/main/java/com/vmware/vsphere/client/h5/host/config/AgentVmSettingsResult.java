/*
 * Result offering datastore and network choices as name-value lists, together with references to
 * the datastore and network currently selected.
 */
package com.vmware.vsphere.client.h5.host.config;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.common.NameValuePair;

import java.util.List;

public class AgentVmSettingsResult {
   public final List<NameValuePair> datastores;
   public final ManagedObjectReference selectedDatastore;
   public final List<NameValuePair> networks;
   public final ManagedObjectReference selectedNetwork;

   /**
    * Stores the given lists by reference without copying, so later changes the caller makes to
    * them remain visible here.
    */
   public AgentVmSettingsResult(List<NameValuePair> datastores,
         ManagedObjectReference selectedDatastore,
         List<NameValuePair> networks,
         ManagedObjectReference selectedNetwork) {
      this.datastores = datastores;
      this.selectedDatastore = selectedDatastore;
      this.networks = networks;
      this.selectedNetwork = selectedNetwork;
   }
}

package com.vmware.vsphere.client.modules.api.networkselector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.Validate;

public class NetworkSelectorMatcherResult {
   // Array of the matched networks
   public final ManagedObjectReference[] matchedNetworks;
   // Single network available will be true if only a single network is available to be selected.
   public final boolean singleNetworkAvailable;

   public NetworkSelectorMatcherResult(ManagedObjectReference[] networks, boolean singleNetworkAvailable) {
      // Passing true with anything other than exactly one network throws IllegalArgumentException;
      // a null array with true throws NullPointerException instead.
      Validate.isTrue(!singleNetworkAvailable ||
            (singleNetworkAvailable && networks.length == 1),
            "singleNetworkAvailable can only be true if matched network count is 1");

      // The array is stored as given, not copied.
      this.matchedNetworks = networks;
      this.singleNetworkAvailable = singleNetworkAvailable;
   }

   public NetworkSelectorMatcherResult(ManagedObjectReference ... networks) {
      this(networks, false);
   }

   public NetworkSelectorMatcherResult() {
      this(new ManagedObjectReference[0], false);
   }
}

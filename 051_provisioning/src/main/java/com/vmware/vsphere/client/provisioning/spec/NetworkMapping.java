/*
 * Maps one named source network to a target network given by reference and by URI.
 */
package com.vmware.vsphere.client.provisioning.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

public class NetworkMapping {
   public String sourceNetworkName;
   public String sourceNetworkDescription;
   public ManagedObjectReference targetNetworkRef;
   public URI targetNetworkUri;
}

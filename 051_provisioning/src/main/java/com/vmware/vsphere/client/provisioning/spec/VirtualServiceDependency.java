/*
 * Describes a virtual service dependency: binding status and message, available providers, and an
 * optional provider key.
 */
package com.vmware.vsphere.client.provisioning.spec;

import com.vmware.vise.core.model.annotation.optional;

public class VirtualServiceDependency {
   public String id;
   public String name;
   public String description;
   public boolean optional;
   public VirtualServiceBindingStatus status;
   public String message;
   @optional
   public String providerKey;
   public VirtualServiceProvider[] availableProviders;
}

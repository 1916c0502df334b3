/*
 * Builds a VServiceInfo whose dependencies array holds the input dependencies in their input
 * order. Null params, or params without a dependency list, give an empty array rather than null.
 */
package com.vmware.vsphere.client.provisioning;

import com.vmware.vcenter.ovf.VServiceDependency;
import com.vmware.vcenter.ovf.VServiceParams;
import com.vmware.vsphere.client.provisioning.spec.VServiceInfo;
import com.vmware.vsphere.client.provisioning.spec.VirtualServiceBindingStatus;
import com.vmware.vsphere.client.provisioning.spec.VirtualServiceDependency;
import com.vmware.vsphere.client.provisioning.spec.VirtualServiceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the vService page's data from an OVF package's vService parameters: one dependency per
 * parameter dependency, bound (green) when a provider is selected for it, else red.
 */
public class VServiceInfoFactory {

   public VServiceInfo createVServiceInfo(VServiceParams params) {
      VServiceInfo info = new VServiceInfo();
      List<VirtualServiceDependency> dependencies = new ArrayList<VirtualServiceDependency>();
      if (params != null && params.getDependencies() != null) {
         for (VServiceDependency dependency : params.getDependencies()) {
            VirtualServiceDependency result = new VirtualServiceDependency();
            result.id = dependency.getId();
            // The name takes the same id, so the page shows the dependency's id as its name.
            result.name = dependency.getId();
            result.providerKey = dependency.getSelectedProviderKey();
            result.status = result.providerKey != null
                  ? VirtualServiceBindingStatus.GREEN : VirtualServiceBindingStatus.RED;
            // An empty array rather than null, so readers of the result can iterate it without a
            // null check.
            result.availableProviders = new VirtualServiceProvider[0];
            dependencies.add(result);
         }
      }
      // The array is sized from the list, so its length equals the number of dependencies read.
      info.dependencies = dependencies.toArray(new VirtualServiceDependency[dependencies.size()]);
      return info;
   }
}

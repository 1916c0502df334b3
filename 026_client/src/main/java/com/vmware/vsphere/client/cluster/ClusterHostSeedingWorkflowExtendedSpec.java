/*
 * Extends the host seeding workflow spec with a public parent reference; the no-argument
 * constructor only calls the superclass constructor.
 */
package com.vmware.vsphere.client.cluster;

import com.vmware.vim.binding.vcint.vlcm.ClusterHostSeedingWorkflowSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ClusterHostSeedingWorkflowExtendedSpec extends
      ClusterHostSeedingWorkflowSpec {

   public ClusterHostSeedingWorkflowExtendedSpec() {
      super();
   }

   public ManagedObjectReference parent;
}

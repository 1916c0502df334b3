/*
 * Registers workflow step handlers as managed objects on the injected AdapterServer and keeps the
 * optional callbacks so cleanup can run them; all three methods synchronize on the instance.
 */
package com.vmware.vsphere.vcde.vspheremgmt.modularity;

import com.vmware.vim.binding.vim.modularity.WorkflowStepHandler;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class VcModularityManagerImpl implements VcModularityManager {
   /**
    * Holds callbacks in registration order; only the three-argument registration adds to it.
    */
   private final List<VcModularityRegistrationCleanupCallback> cleanupCallbacks = new ArrayList<VcModularityRegistrationCleanupCallback>(1);

   @Autowired
   private AdapterServer adapterServer;

   public VcModularityManagerImpl() {
   }


   @Override
   synchronized public void registerWorkflowHandler(String name, WorkflowStepHandler h) {
      adapterServer.registerManagedObject(h);
   }

   @Override
   synchronized public void registerWorkflowHandler(String name, WorkflowStepHandler h,
                                       VcModularityRegistrationCleanupCallback cb) {
      adapterServer.registerManagedObject(h);
      cleanupCallbacks.add(cb);
   }

   @Override
   synchronized public void cleanup() {
      // Runs callbacks in registration order; the list is kept, so a second cleanup runs them
      // again, and a callback that throws stops the rest.
      for (VcModularityRegistrationCleanupCallback cb: cleanupCallbacks) {
         cb.cleanup();
      }
   }
}

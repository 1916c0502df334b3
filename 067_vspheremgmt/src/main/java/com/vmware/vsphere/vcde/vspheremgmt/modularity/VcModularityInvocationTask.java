package com.vmware.vsphere.vcde.vspheremgmt.modularity;

import com.vmware.vapi.security.PrincipalId;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.impl.InvocationTask;
import com.vmware.vsphere.common.impl.SecurityContextHolder;

public class VcModularityInvocationTask extends InvocationTask {
   private PrincipalId _principalId;

   public VcModularityInvocationTask(Activation activation, PrincipalId principalId) {
      super(activation);
      _principalId = principalId;
   }

   /**
    * The principal is set on the thread that runs the task, and it is cleared once super.run
    * returns or throws.
    */
   @Override
   public void run() {
      SecurityContextHolder.setPrincipalId(_principalId);

      try {
         super.run();
      } finally {
         SecurityContextHolder.clear();
      }
   }
}

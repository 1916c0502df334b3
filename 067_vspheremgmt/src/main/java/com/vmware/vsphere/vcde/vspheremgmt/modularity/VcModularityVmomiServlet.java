/*
 * Async VMOMI servlet that fetches the VcModularityManager from the servlet context attribute
 * "VcModularityManager" at init and runs its cleanup at destroy, before the superclass teardown.
 */
package com.vmware.vsphere.vcde.vspheremgmt.modularity;

import com.vmware.vim.vmomi.server.http.impl.AsyncVmomi30Servlet;

import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcModularityVmomiServlet extends AsyncVmomi30Servlet {
   private static final long serialVersionUID = 1L;

   private VcModularityManager vcModularityManager = null;
   private static final Logger logger = LoggerFactory
         .getLogger(VcModularityManager.class);

   @Override
   public void init() throws ServletException {
      super.init();
      vcModularityManager = (VcModularityManager) getServletContext().getAttribute(
                                                                                    "VcModularityManager");
      // A missing attribute is only logged: the servlet still starts, and destroy then skips
      // cleanup.
      if (vcModularityManager == null) {
         logger.error("Could not find VC modularity manager.");
      }
   }

   @Override
   public void destroy() {
      if (vcModularityManager != null) {
         vcModularityManager.cleanup();
      }
      super.destroy();
   }
}

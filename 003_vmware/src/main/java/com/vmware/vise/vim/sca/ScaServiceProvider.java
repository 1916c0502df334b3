package com.vmware.vise.vim.sca;

import java.net.URI;

/**
 * Gives the service control agent of the node of an object (e.g. a server or a
 * service of the deployment).
 */
public interface ScaServiceProvider {
   /**
    * @return the current user's connection to the agent
    */
   ScaService getService(URI server);

   /**
    * @return the client's own connection to the agent
    */
   ScaService getSolutionService(URI server);
}

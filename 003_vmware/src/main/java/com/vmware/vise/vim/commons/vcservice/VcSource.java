package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vsphere.client.security.impl.Strategy;

import java.util.List;

/**
 * Where the manager servers the user is logged in to at login come from.
 */
public interface VcSource {
   /**
    * @return the servers to connect to, the start-up one first
    */
   List<ServerInfoEx> getVcs();

   /**
    * @return the servers to connect to, the start-up one chosen by the strategy
    */
   default List<ServerInfoEx> getVcs(Strategy strategy) {
      return getVcs();
   }

   /**
    * @return the guid of the VC that runs on this node, null when the source
    *       does not know it
    */
   default String getServiceIdOfLocalVc() {
      return null;
   }
}

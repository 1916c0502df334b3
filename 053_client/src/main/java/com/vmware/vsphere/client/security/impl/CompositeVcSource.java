package com.vmware.vsphere.client.security.impl;

import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.VcSource;

import java.util.LinkedList;
import java.util.List;

/**
 * Combines all known VC sources into one. Returns the UNION of all VC
 * know by all defined VC sources.
 *
 */
public class CompositeVcSource implements VcSource {

   VcSource _vcSources[];


   public CompositeVcSource (VcSource[] vcSources) {
      _vcSources = vcSources;
   }


   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.vim.commons.vcservice.VcSource#getVcs()
    */
   @Override
   public List<ServerInfoEx> getVcs() {
      // The no-argument form always asks every source with the NEAREST strategy.
      return getVcs(Strategy.NEAREST);
   }



   @Override
   public List<ServerInfoEx> getVcs(final Strategy strategy) {
      List<ServerInfoEx> allVcs = new LinkedList<ServerInfoEx >();
      // Results are concatenated in source order with no de-duplication, so a VC reported by two
      // sources appears twice.
      for (VcSource vcSource : _vcSources) {
         List<ServerInfoEx> vcs = vcSource.getVcs(strategy);
         allVcs.addAll(vcs);
      }

      return allVcs;
   }


   @Override
   public String getServiceIdOfLocalVc() {
      return "";
   }



}

package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.api.spec.FetchDvPortsCommandSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the ports of the DistributedVirtualSwitch that match the port criteria of the spec.
 * The result is formed as Map<hostRef, ArrayList<DistributedVirtualPort>>
 * hostRef - the proxy host of the ports
 * ArrayList<DistributedVirtualPort> - list of ports that have this proxy host
 * Ports without a proxy host are left out.
 */
public class FetchDvPortsCommand extends FutureCommand {
   /**
    *
    * @param commandSpec spec holding the reference to the DistributedVirtualSwitch and the port criteria
    */
   public FetchDvPortsCommand(FetchDvPortsCommandSpec commandSpec) {
      setCommandSpec(commandSpec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      // The spec holds the switch reference and the port criteria; the criteria are passed to
      // fetchPorts unchanged.
      FetchDvPortsCommandSpec commandSpec = (FetchDvPortsCommandSpec) getCommandSpec();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
         .getManagedObject(commandSpec.mor);

      // The future is returned before the fetch completes. getFormedResult reads the port array
      // later from runtimeInfo.result.
      ClientFutureImpl<DistributedVirtualPort[]> future = new ClientFutureImpl<DistributedVirtualPort[]>();
      dvs.fetchPorts(commandSpec.portCriteria, future);
      return future;
   }

   @Override
   protected Object getFormedResult() {
      Object result = null;
      // Returns null when there is no result or it is not a port array. An empty port array yields
      // an empty map, not null.
      if (runtimeInfo.result != null && (runtimeInfo.result instanceof DistributedVirtualPort[])) {
         Map<ManagedObjectReference, ArrayList<DistributedVirtualPort>> hostToPortsMap =
            new HashMap<ManagedObjectReference, ArrayList<DistributedVirtualPort>>();
         DistributedVirtualPort[] dvPorts = (DistributedVirtualPort[]) runtimeInfo.result;
         if (dvPorts.length > 0) {
            for (DistributedVirtualPort port : dvPorts) {
               // Ports without a proxy host are dropped. For example, ports p1 (host h1), p2 (no
               // host) and p3 (h1) give {h1: [p1, p3]}.
               if (port.proxyHost != null) {
                  // Each host's list is created on first use, so the map never holds an empty
                  // list. Ports keep their fetch order within a list.
                  ArrayList<DistributedVirtualPort> hostDvPorts = hostToPortsMap.get(port.proxyHost);
                  if (hostDvPorts == null) {
                     hostDvPorts = new ArrayList<DistributedVirtualPort>();
                     hostToPortsMap.put(port.proxyHost, hostDvPorts);
                  }
                  hostDvPorts.add(port);
               }
            }
         }
         result = hostToPortsMap;

      }

      return result;
   }
}

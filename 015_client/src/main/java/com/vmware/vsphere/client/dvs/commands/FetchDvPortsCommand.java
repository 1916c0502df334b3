/*
 * Fetches the ports of a DVS that match a criteria object, then regroups them by host. launch
 * resolves the switch named by commandSpec.mor and starts the fetch into a future typed to
 * DistributedVirtualPort[]. getFormedResult reads the stored runtimeInfo.result and builds a map
 * from each port's proxy host to that host's ports.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.specs.FetchDvPortsCommandSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Command responsible for executing the fetchPorts operation on the chosen
 * DVS
 */
public class FetchDvPortsCommand extends FutureCommand {

   public FetchDvPortsCommand(FetchDvPortsCommandSpec commandSpec) {
      super();
      setCommandSpec(commandSpec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      FetchDvPortsCommandSpec commandSpec = (FetchDvPortsCommandSpec) getCommandSpec();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(commandSpec.mor);

      ClientFutureImpl<DistributedVirtualPort[]> future = new ClientFutureImpl<DistributedVirtualPort[]>();
      // portCriteria is passed unchanged, so it alone decides which ports come back in the array
      // that getFormedResult later reads.
      dvs.fetchPorts(commandSpec.portCriteria, future);
      return future;
   }

   /*
    * Returns a map of proxy host to the list of fetched ports on that host;
    * ports without a proxy host are skipped.
    */
   @Override
   protected Object getFormedResult() {
      // Any result that is not a DistributedVirtualPort array, including null, skips the grouping
      // and falls through to return null.
      if (runtimeInfo.result != null
            && runtimeInfo.result instanceof DistributedVirtualPort[]) {
         Map<ManagedObjectReference, ArrayList<DistributedVirtualPort>> hostToPortsMap = new HashMap<ManagedObjectReference, ArrayList<DistributedVirtualPort>>();
         DistributedVirtualPort[] dvPorts = (DistributedVirtualPort[]) runtimeInfo.result;

         // An empty array skips the loop and yields an empty map rather than null.
         if (dvPorts.length > 0) {
            for (DistributedVirtualPort port : dvPorts) {
               if (port.proxyHost != null) {
                  ArrayList<DistributedVirtualPort> hostDvPorts = hostToPortsMap
                        .get(port.proxyHost);
                  // The first port seen for a host creates that host's list, and later ports are
                  // appended in fetch order. For example, ports A on h1, B on h2 and C on h1 give
                  // h1 mapped to [A, C] and h2 mapped to [B].
                  if (hostDvPorts == null) {
                     hostDvPorts = new ArrayList<DistributedVirtualPort>();
                     hostToPortsMap.put(port.proxyHost, hostDvPorts);
                  }

                  hostDvPorts.add(port);
               }
            }
         }

         // Ports with a null proxy host are absent from the map, so the map's values may hold
         // fewer ports than the fetched array.
         return hostToPortsMap;
      }

      return null;
   }
}

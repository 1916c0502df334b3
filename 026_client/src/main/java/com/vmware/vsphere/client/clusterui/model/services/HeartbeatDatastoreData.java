/*
 * Heartbeat datastore binding with an extra host reference list that carries no @Property, so the
 * query does not fill it.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

@QueryBinding("Datastore")
public class HeartbeatDatastoreData extends HeartbeatDatastoreBaseData {
   public List<ManagedObjectReference> accessibleAndMountedHosts;

}

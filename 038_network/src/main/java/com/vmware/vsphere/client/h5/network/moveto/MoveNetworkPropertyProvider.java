package com.vmware.vsphere.client.h5.network.moveto;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Computes whether networks and switches can be moved to another folder.
 */
public class MoveNetworkPropertyProvider {

   private static final String DC_PROPERTY = "dc";
   private final QueryService queryService;
   private final MoveService moveService;

   public MoveNetworkPropertyProvider(MoveService moveService, QueryServiceFactory queryServiceFactory) {
      // The query service is fetched once and reused for every call.
      this.queryService = queryServiceFactory.getQueryService();
      this.moveService = moveService;
   }

   /**
    * Verifies standard networks that can be moved to another folder in the same DC
    */
   @PropertyProvider("Network/isMoveToAvailable")
   public List<Boolean> getIsMoveToAvailableForStandardNetwork(Collection<ManagedObjectReference> networkRefs) {
      return getPropertyForNetwork(networkRefs, Network.class.getSimpleName());
   }

   /**
    * Verifies opaque networks that can be moved to another folder in the same DC
    */
   @PropertyProvider("OpaqueNetwork/isMoveToAvailable")
   public List<Boolean> getIsMoveToAvailableForOpaqueNetwork(Collection<ManagedObjectReference> networkRefs) {
      return getPropertyForNetwork(networkRefs, OpaqueNetwork.class.getSimpleName());
   }

   /**
    * Verifies DistributedVirtualSwitch that can be moved to another folder in the same DC
    */
   @PropertyProvider("DistributedVirtualSwitch/isMoveToAvailable")
   public List<Boolean> getIsMoveToAvailableForDvs(Collection<ManagedObjectReference> dvsRefs) {
      return getPropertyForNetwork(dvsRefs, DistributedVirtualSwitch.class.getSimpleName());
   }

   /**
    * Verifies VmwareDistributedVirtualSwitch that can be moved to another folder in the same DC
    */
   @PropertyProvider("VmwareDistributedVirtualSwitch/isMoveToAvailable")
   public List<Boolean> getIsMoveToAvailableForVmwareDvs(Collection<ManagedObjectReference> dvsRefs) {
      return getPropertyForNetwork(dvsRefs, VmwareDistributedVirtualSwitch.class.getSimpleName());
   }

   /**
    * Returns one value per ref, and all values are the same: either the whole selection can move
    * or none of it can.
    */
   private List<Boolean> getPropertyForNetwork(Collection<ManagedObjectReference> networkRefs, String networkClassName) {

      // A single object never needs the datacenter query.
      if (networkRefs.size() == 1) {
         return Collections.singletonList(true);
      }

      List<PropertyPredicate> filter = new ArrayList<>();
      // Fetches the datacenter of each selected object, matched by model key.
      filter.add(new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.IN, networkRefs));
      ResultSet resultSet = queryService
            .select(new String[]{"@modelKey", DC_PROPERTY})
            .from(new String[]{networkClassName})
            .where(LogicalOperator.AND, filter)
            .fetch();

      // One object with no dc value makes the answer false for every ref. Refs the query does not
      // return do not affect the answer.
      boolean areNetworksFromOneDc = moveService.areObjectsFromOneDc(resultSet.getItems());
      // Copied into an ArrayList because nCopies returns an immutable list.
      return new ArrayList<>(Collections.nCopies(networkRefs.size(), areNetworksFromOneDc));
   }
}

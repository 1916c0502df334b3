package com.vmware.vsphere.client.h5.network.dvs.moveto;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.network.moveto.MoveService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MoveDvsPropertyProvider {

   private static final String DC_PROPERTY = "dc";

   private final QueryService queryService;
   private final MoveService moveService;

   public MoveDvsPropertyProvider(MoveService moveService,
         QueryServiceFactory queryServiceFactory) {
      this.queryService = queryServiceFactory.getQueryService();
      this.moveService = moveService;
   }

   /*
    * Computes if move action is available on list of distributed virtual
    * switches. Action will be enabled if distributed virtual switches are under
    * the same datacenter. The model key and datacenter of all given switches
    * are queried at once, then it is checked that all switches are under the
    * same datacenter and that single result is returned for every switch.
    */
   @PropertyProvider("DistributedVirtualSwitch/isMoveToAvailable")
   public List<Boolean> getIsMoveToAvailable(Collection<ManagedObjectReference> dvsRefs) {
      List<PropertyPredicate> filter = new ArrayList<PropertyPredicate>();
      // One IN predicate covers all given switches, so a single query serves the whole selection.
      filter.add(new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.IN, dvsRefs));
      // The datacenter is selected with each key so the move service can compare datacenters
      // across the results.
      ResultSet resultSet = queryService.select("@modelKey", DC_PROPERTY)
            .from(DistributedVirtualSwitch.class.getSimpleName()).where(LogicalOperator.AND, filter)
            .fetch();
      boolean areDvsFromOneDc = moveService.areObjectsFromOneDc(resultSet.getItems());
      // Every input reference gets the same answer. For example, 3 refs give [true, true, true] or
      // [false, false, false]. The size follows dvsRefs, not the result count. The nCopies list is
      // immutable, so it is copied into an ArrayList.
      return new ArrayList<Boolean>(Collections.nCopies(dvsRefs.size(), areDvsFromOneDc));
   }
}

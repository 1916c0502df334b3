/*
 * Serves the host property ghostDvsProxySwitchDetails. Given a host reference and a list of switch
 * uuids, it queries distributed virtual switches by uuid and by server instance, then turns each
 * match into a record holding the switch's name and reference. The query service passed to the
 * constructor is the only state, and every lookup goes through it.
 */
package com.vmware.vsphere.client.h5.network.host.summary;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.host.model.GhostDvsData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.Validate;

public class HostSummaryNetworkingPropertyProvider implements PropertyProviderBean {
   private static final String NAME_PROPERTY = "name";
   private static final String UUID_PROPERTY = "uuid";
   /**
    * Model name passed to from(); the query reads switches of this type.
    */
   private static final String ANY_DVS = "AnyDistributedVirtualSwitch";

   private QueryService _queryService;

   public HostSummaryNetworkingPropertyProvider(QueryService queryService) {
      _queryService = queryService;
   }

   /**
    * Returns all dvSwitches with the given uuids that are connected to the provided host.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "hostNetworkingIssue", property = "ghostDvsProxySwitchDetails")
   public GhostDvsData[] getGhostDvsProxySwitchDetails(ManagedObjectReference hostRef, List<String> switchUuids) {
      // Only the host reference is checked; switchUuids goes straight into the IN predicate.
      Validate.notNull(hostRef);

      // Both predicates must hold: the switch uuid is in switchUuids, and its @instanceUuid equals
      // the host's server GUID, which limits matches to switches on the same server as the host.
      ResultSet dvsRefResult = _queryService
            .select(new String[] { NAME_PROPERTY }).from(new String[] { ANY_DVS })
            .where(
                  LogicalOperator.AND,
                  new PropertyPredicate[] {
                        new PropertyPredicate(UUID_PROPERTY, PropertyPredicate.ComparisonOperator.IN, switchUuids),
                        new PropertyPredicate("@instanceUuid", PropertyPredicate.ComparisonOperator.EQUAL,
                              hostRef.getServerGuid()) })
            .fetch();

      // No match yields an empty array, never null.
      if (dvsRefResult == null || CollectionUtils.isEmpty(dvsRefResult.getItems())) {
         return new GhostDvsData[] {};
      }

      List<GhostDvsData> ghostDvsDataList = new ArrayList<GhostDvsData>();

      for (ResourceItem resultItem : dvsRefResult.getItems()) {
         // Index 0 holds the name because it is the only selected property; the item key is the
         // switch's reference.
         GhostDvsData ghostDvsData = new GhostDvsData((String) resultItem.get(0),
               (ManagedObjectReference) resultItem.getKey());

         ghostDvsDataList.add(ghostDvsData);
      }

      return ghostDvsDataList.toArray(new GhostDvsData[ghostDvsDataList.size()]);
   }
}

/*
 * Checks a proposed network resource pool name against the pools already on a distributed switch.
 * validate fetches the switch's pool names through the query service and sets a localized
 * duplicate-name message on the result when the spec name matches one of them. Otherwise result is
 * left unset and only entity is filled.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp;

import static com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator.EQUAL;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolNameSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class DvsNetworkResourcePoolsMutationProvider implements MutationProvider {

   private static final String NETWORK_RESOURCE_POOLS_NAMES_PROPERTY = "vmVnicResourcePoolNames";

   private final QueryService _queryService;

   public DvsNetworkResourcePoolsMutationProvider(QueryService queryService) {
      this._queryService = queryService;
   }

   public ValidationResult validate(ManagedObjectReference dvsMor,
         DvsNetworkResourcePoolNameSpec spec) {

      ValidationResult validationResult = new ValidationResult();
      // The result is tied to the switch, so any message is reported against it.
      validationResult.entity = dvsMor;

      ResultSet resultSet = _queryService
            .select(NETWORK_RESOURCE_POOLS_NAMES_PROPERTY)
            .from(dvsMor.getType())
            .where(new PropertyPredicate("@modelKey", EQUAL, dvsMor))
            .fetch();

      List<ResourceItem> resourceItems = resultSet.getItems();
      if (CollectionUtils.isNotEmpty(resourceItems)) {
         String[] resPoolNames = (String[]) resourceItems.get(0).get(
               NETWORK_RESOURCE_POOLS_NAMES_PROPERTY);
         // A missing switch item or a null or empty name list counts as no conflict. Matching uses
         // exact equality, so a name differing only in case passes.
         if (!ArrayUtils.isEmpty(resPoolNames) &&
               Arrays.asList(resPoolNames).contains(spec.name)) {
            validationResult.result = NetworkStringUtil
                  .getString("NetworkResourcePool.nameDuplicate");
         }
      }

      return validationResult;
   }
}

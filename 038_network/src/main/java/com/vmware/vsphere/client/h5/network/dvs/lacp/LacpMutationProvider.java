/*
 * Validates a LAG create or edit request against the LAGs already configured on a distributed
 * switch. validate queries the switch's current LACP group configs through the query service.
 * isNameDuplicate then compares the requested name with those configs, leaving out the group being
 * edited. The result carries the switch reference and a list of error messages, which stays empty
 * when the name is free.
 */
package com.vmware.vsphere.client.h5.network.dvs.lacp;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.h5.network.dvs.lacp.spec.LacpConfigSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LacpMutationProvider implements MutationProvider {

   /**
    * The same property path is used in the select clause and to read the value back from the
    * returned item, so both uses must stay identical.
    */
   private static final String LACP_GROUP_CONFIG_PROPERTY = "config.lacpGroupConfig";
   private QueryService queryService;

   public LacpMutationProvider(QueryService queryService) {
      this.queryService = queryService;
   }

   @SuppressWarnings("unchecked")
   public ValidationResult validate(
         ManagedObjectReference dvsRef, LacpConfigSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = dvsRef;

      List<String> errors = new ArrayList<String>();
      validationResult.result = errors;

      // The where clause matches on the model key, so the query yields the switch itself; the code
      // expects it as the first returned item.
      List<ResourceItem> queryResultList = (List<ResourceItem>)queryService
            .select(LACP_GROUP_CONFIG_PROPERTY)
            .from(dvsRef.getType())
            .where(new PropertyPredicate(
                     "@modelKey",
                     PropertyPredicate.ComparisonOperator.EQUAL,
                     dvsRef))
            .fetch().getItems();

      VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfigs =
         (VmwareDistributedVirtualSwitch.LacpGroupConfig[])queryResultList.get(0)
            .get(LACP_GROUP_CONFIG_PROPERTY);

      // Only the first group spec in the request is checked; any further groups are not validated
      // here.
      if (isNameDuplicate(lacpGroupConfigs, spec.groups[0])) {
         errors.add(NetworkStringUtil.getString("lag.name.nameDuplicate"));
      }
      return validationResult;
   }

   /**
    * Checks if there is already a lag with such a name
    *
    * @param lacpGroupConfigs
    *           the list of already created lags
    * @param lagSpec
    *           the new/edited lag's spec
    * @return true if there is another spec with the same name
    */
   private boolean isNameDuplicate(
         LacpGroupConfig[] lacpGroupConfigs,
         final LacpGroupSpec lagSpec) {
      // A switch with no LAGs can yield null; swapping in an empty array makes every name count as
      // free.
      if (lacpGroupConfigs == null) {
         lacpGroupConfigs = new VmwareDistributedVirtualSwitch.LacpGroupConfig[0];
      }
      Iterable<LacpGroupConfig> lacpGroupConfigList = Arrays.asList(lacpGroupConfigs);
      // On edit, the group with the same key is dropped first, so keeping a lag's own name is not
      // a duplicate: with lag1 (key k1) and lag2 (key k2), editing k1 as "lag1" returns false and
      // as "lag2" returns true.
      if (lagSpec.operation.equals(ConfigSpecOperation.edit.name())) {
         // filter out the Lag that is being edited
         lacpGroupConfigList = Iterables.filter(lacpGroupConfigList, new Predicate<LacpGroupConfig>() {
            @Override
            public boolean apply(LacpGroupConfig lacpGroupConfig) {
               return !lagSpec.lacpGroupConfig.key.equals(
                     lacpGroupConfig.key);
            }
         });
      }
      // Names are compared with String.equals, so the match is exact and case-sensitive.
      return Iterables.any(lacpGroupConfigList, new Predicate<LacpGroupConfig>() {
         public boolean apply(LacpGroupConfig lacpGroupConfig) {
            return lagSpec.lacpGroupConfig.name.equals(lacpGroupConfig.name);
         };
      });
   }
}

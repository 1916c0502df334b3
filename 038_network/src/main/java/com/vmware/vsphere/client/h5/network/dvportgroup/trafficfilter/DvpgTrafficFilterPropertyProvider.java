package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficRuleModelBuilder;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgTrafficRuleModel;

/**
 * Property provider for the traffic rules tab.
 */
public class DvpgTrafficFilterPropertyProvider implements PropertyProviderBean {

   /**
    * Every method below uses this to fetch data for one portgroup per call.
    */
   private QueryBindingService _queryBindingService;

   public DvpgTrafficFilterPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   /**
    * Gets the model of the selected traffic rule.
    *
    * @param dvpgRef - the portgroup reference
    * @param ruleKey - the rule key
    * @return - traffic rule model
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "trafficFilter", property = "trafficRuleModel")
   public DvpgTrafficRuleModel getTrafficRuleModel(ManagedObjectReference dvpgRef, String ruleKey) {
      // Rule data is fetched on each call, and the rule is then picked out by its key.
      DvpgTrafficFilterData trafficFilterData = _queryBindingService.prepare(DvpgTrafficFilterData.class)
            .fetch(dvpgRef);

      return DvpgTrafficRuleModelBuilder.getTrafficRuleModelByKey(trafficFilterData.filterPolicy, ruleKey);
   }

   /**
    * Gets flag that indicates does the traffic policy contains at least one rule and should enable the clone action.
    *
    * @param dvpgRef - the portgroup reference
    * @return - boolean value
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "trafficFilter", property = "isCloneActionAvailable")
   public Boolean getIsCloneActionAvailable(ManagedObjectReference dvpgRef) {
      DvpgTrafficFilterData trafficFilterData = _queryBindingService.prepare(DvpgTrafficFilterData.class)
            .fetch(dvpgRef);

      // The Boolean from the parser is returned as is; this method adds no null handling of its
      // own.
      return DvpgTrafficFilterParser.areTrafficRulesAvailable(trafficFilterData.filterPolicy);
   }

   /**
    * Gets flag that indicates that the distributed switch of the portgroup
    * supports the traffic filter feature.
    *
    * @param dvpgRef - the portgroup reference
    * @return - boolean value
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "trafficFilter", property = "isTrafficFilterSupported")
   public boolean getIsTrafficFilterSupported(ManagedObjectReference dvpgRef) {
      // The capability comes through the portgroup's switch relationship, so the answer reflects
      // the parent switch.
      DvpgTrafficFilterFeatureData trafficFeatureData = _queryBindingService.prepare(DvpgTrafficFilterFeatureData.class)
            .fetch(dvpgRef);

      // A null capability counts as unsupported. Unboxing null directly would throw
      // NullPointerException.
      return trafficFeatureData.trafficFilterSupported != null && trafficFeatureData.trafficFilterSupported;
   }
}

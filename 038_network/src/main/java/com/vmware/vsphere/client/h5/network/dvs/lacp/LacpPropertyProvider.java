/*
 * Builds the data models behind the create-LAG and edit-LAG dialogs of a distributed switch. Each
 * getter fetches one LagCreateData snapshot for the switch through the query binding service. It
 * copies the uplink limit and the override permissions from that snapshot and lists every load
 * balance algorithm as a string. The edit model also copies the chosen lag's current settings,
 * while the create model gets a free default name from getUniqueName.
 */
package com.vmware.vsphere.client.h5.network.dvs.lacp;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpLoadBalanceAlgorithm;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvs.lacp.model.LagCreateModel;
import com.vmware.vsphere.client.h5.network.dvs.lacp.model.LagEditModel;
import com.vmware.vsphere.client.h5.network.dvs.lacp.queries.LagCreateData;

import java.util.Arrays;

public class LacpPropertyProvider implements PropertyProviderBean {

   private QueryBindingService queryBindingService;

   public LacpPropertyProvider(QueryBindingService queryBindingService) {
      this.queryBindingService = queryBindingService;
   }

   /**
    * Served as the lacp lagEditModel property of the switch. Iterables.find throws
    * NoSuchElementException when no configured lag has lagKey, so the key must name an existing
    * lag.
    */
   @ModelMetadata(
         type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "lacp",
         property = "lagEditModel")
   public LagEditModel getLagEditModel(
         ManagedObjectReference dvsMor,
         final String lagKey) {
      LagCreateData data = queryBindingService.prepare(LagCreateData.class).fetch(dvsMor);

      LagEditModel model = new LagEditModel();

      // load the lag config
      LacpGroupConfig lacpGroupConfig = Iterables.find(Arrays.asList(data.lacpGroupConfigs),
            new Predicate<LacpGroupConfig>() {
               @Override
               public boolean apply(LacpGroupConfig lacpGroupConfig) {
                  return lagKey.equals(lacpGroupConfig.key);
               }
            });

      model.lagName = lacpGroupConfig.name;
      model.mode = lacpGroupConfig.mode;
      model.timeoutMode = lacpGroupConfig.timeoutMode;
      model.uplinkNum = lacpGroupConfig.uplinkNum;
      model.loadBalancingMode = lacpGroupConfig.loadbalanceAlgorithm;

      // initialize vlan overriding
      model.overrideVlan = lacpGroupConfig.vlan != null
            && lacpGroupConfig.vlan.vlanId != null;
      // overrideVlan is true only when the lag has a VLAN setting with a non-null vlanId;
      // otherwise vlanTrunkRanges stays null.
      if (model.overrideVlan) {
         model.vlanTrunkRanges = lacpGroupConfig.vlan.vlanId;
      }

      // initialize netFlow overriding
      model.overrideNetFlow = lacpGroupConfig.ipfix != null
            && lacpGroupConfig.ipfix.ipfixEnabled != null;
      // overrideNetFlow is true only when ipfix and its ipfixEnabled flag are both set; otherwise
      // netFlowEnabled stays null.
      if (model.overrideNetFlow) {
         model.netFlowEnabled = lacpGroupConfig.ipfix.ipfixEnabled;
      }

      // The lag's own uplinks count toward its limit because it can keep them: with 2 unused
      // uplinks and a lag of 4, maxUplinkNum is 6.
      model.maxUplinkNum = data.availableUplinkCount + lacpGroupConfig.uplinkNum;
      model.overrideNetFlowAllowed = data.overrideNetFlowAllowed;
      model.overrideVlanAllowed = data.overrideVlanAllowed;

      // transform the algo enum into individual strings
      model.loadBalanceAlgorithms = Collections2.transform(
            Arrays.asList(LacpLoadBalanceAlgorithm.values()),
            new Function<LacpLoadBalanceAlgorithm, String>() {
               // Collections2.transform returns a view that converts each enum constant with
               // toString as it is read.
               @Override
               public String apply(LacpLoadBalanceAlgorithm lacpLoadBalanceAlgorithm) {
                  return lacpLoadBalanceAlgorithm.toString();
               }
            });
      return model;
   }

   /**
    * Served as the lacp lagCreateModel property; a new lag can take only the uplinks that are
    * currently available.
    */
   @ModelMetadata(
         type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "lacp",
         property = "lagCreateModel")
   public LagCreateModel getLagCreateModel(ManagedObjectReference dvsMor) {
      LagCreateData data = queryBindingService.prepare(LagCreateData.class).fetch(dvsMor);

      LagCreateModel model = new LagCreateModel();
      model.maxUplinkNum = data.availableUplinkCount;
      model.overrideNetFlowAllowed = data.overrideNetFlowAllowed;
      model.overrideVlanAllowed = data.overrideVlanAllowed;
      model.uniqueName = getUniqueName(data.lacpGroupConfigs);

      // transform enum into individual strings
      model.loadBalanceAlgorithms = Collections2.transform(
            Arrays.asList(LacpLoadBalanceAlgorithm.values()),
            new Function<LacpLoadBalanceAlgorithm, String>() {
               @Override
               public String apply(LacpLoadBalanceAlgorithm lacpLoadBalanceAlgorithm) {
                  return lacpLoadBalanceAlgorithm.toString();
               }
            });

      return model;
   }

   /**
    * Tries lag1, lag2 and so on, and returns the first name no existing lag uses. With lag1 and
    * lag3 configured, lag1 is taken and lag2 is returned. The loop ends because only finitely many
    * names are taken.
    */
   private String getUniqueName(LacpGroupConfig[] lacpGroupConfigs) {
      // Null means the switch has no lags, so the first candidate, lag1, is returned.
      if (lacpGroupConfigs == null) {
         lacpGroupConfigs = new VmwareDistributedVirtualSwitch.LacpGroupConfig[0];
      }

      // lag1, lag2, lag3, ....
      String defaultName = null;
      int nameIdx = 1;
      boolean isNameOccupied = true;
      while(isNameOccupied) {
         final String candidate = String.format("lag%s", nameIdx);
         defaultName = candidate;
         isNameOccupied = Iterables.any(Arrays.asList(lacpGroupConfigs), new Predicate<VmwareDistributedVirtualSwitch.LacpGroupConfig>() {
            public boolean apply(LacpGroupConfig lacpGroupConfig) {
               return candidate.equals(lacpGroupConfig.name);
            };
         });
         // The index rises after each check, and defaultName keeps the last candidate tested,
         // which is the free one when the loop exits.
         nameIdx++;
      }
      return defaultName;
   }
}

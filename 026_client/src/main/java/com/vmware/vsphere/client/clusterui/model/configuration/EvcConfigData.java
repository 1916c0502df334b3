/*
 * Pulls a cluster's current EVC and graphics EVC mode keys, the lists of supported modes, and the
 * actual feature masks and capabilities. The current-mode getters resolve a key by scanning the
 * matching supported list. The feature getters localize feature names in place before returning
 * the same arrays.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.EVCMode;
import com.vmware.vim.binding.vim.FeatureEVCMode;
import com.vmware.vim.binding.vim.host.FeatureCapability;
import com.vmware.vim.binding.vim.host.FeatureMask;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import org.apache.commons.lang3.ArrayUtils;

/**
 * EvcConfigData is a query binding data object with all needed properties
 * available for the evc settings of the cluster using VC data service.
 */
@QueryBinding("ClusterComputeResource")
public class EvcConfigData extends IdentifiableQueryBinding {
   @Property("ClusterComputeResource/summary/currentEVCModeKey")
   public String evcModeKey;

   @Property("ClusterComputeResource/summary/currentEVCGraphicsModeKey")
   public String graphicsEvcModeKey;

   @Property("ClusterComputeResource/supportedEvcMode")
   public EVCMode[] supportedEvcModes;

   @Property("ClusterComputeResource/supportedGraphicsEvcMode")
   public FeatureEVCMode[] supportedGraphicsEvcModes;

   @Property("ClusterComputeResource/actualEvcFeatureMask")
   public transient FeatureMask[] realtimeEvcFeatureMask;

   @Property("ClusterComputeResource/actualEvcFeatureCapability")
   public transient FeatureCapability[] realtimeEvcFeatureCapability;


   public EvcConfigData() {
   }

   /**
    * Each call rewrites featureName on the array elements themselves, so repeated calls redo the
    * lookup and callers receive the changed objects.
    */
   public FeatureMask[] getActualEvcFeatureMask() {
      localizeFeatureNames(realtimeEvcFeatureMask);
      return realtimeEvcFeatureMask;
   }

   public FeatureCapability[] getActualEvcFeatureCapability() {
      localizeFeatureNames(realtimeEvcFeatureCapability);
      return realtimeEvcFeatureCapability;
   }

   /**
    * Returns null when the key or the supported list is missing, or when no supported mode has
    * that key. Otherwise it returns the first mode whose key equals evcModeKey.
    */
   public EVCMode getCurrentEvcMode() {
      if (evcModeKey == null || supportedEvcModes == null) {
         return null;
      }

      for (EVCMode evcMode : supportedEvcModes) {
         if (evcMode.getKey().equals(evcModeKey)) {
            return evcMode;
         }
      }

      return null;
   }

   public FeatureEVCMode getCurrentGraphicsEvcMode() {
      if (graphicsEvcModeKey == null || supportedGraphicsEvcModes == null) {
         return null;
      }

      for (FeatureEVCMode evcMode : supportedGraphicsEvcModes){
         // Because equals is called on graphicsEvcModeKey, which is already known to be non-null,
         // an entry with a null key simply fails to match.
         if (graphicsEvcModeKey.equals(evcMode.getKey())) {
            return evcMode;
         }
      }

      return null;
   }

   /**
    * Null or empty arrays are skipped. For each element that is a FeatureMask or
    * FeatureCapability, the key is lowercased, looked up as a message key, and the result is
    * written back as its feature name. Elements of any other type are left unchanged.
    */
   private void localizeFeatureNames(Object[] features) {
      if (!ArrayUtils.isEmpty(features)) {
         for (Object feature : features) {
            String localizationKey = "";

            if (feature instanceof FeatureMask) {
               FeatureMask featureMask = (FeatureMask) feature;
               localizationKey = featureMask.getKey().toLowerCase();
               String localizedMaskName = LocalizationUtil.getLocalizedMessage(localizationKey);
               featureMask.setFeatureName(localizedMaskName);
            }
            if (feature instanceof FeatureCapability) {
               FeatureCapability featureCapability = (FeatureCapability) feature;
               localizationKey = featureCapability.getKey().toLowerCase();
               String localizedMaskName = LocalizationUtil.getLocalizedMessage(localizationKey);
               featureCapability.setFeatureName(localizedMaskName);
            }
         }
      }
   }

}

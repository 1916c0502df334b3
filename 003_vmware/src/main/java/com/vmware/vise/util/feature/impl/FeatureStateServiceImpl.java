/*
 * Decides each feature switch by reading a boolean setting from the configuration service on every
 * call; nothing is cached here.
 */
package com.vmware.vise.util.feature.impl;

import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;

/**
 * Feature switches from the settings: a feature is on when the setting
 * "feature.&lt;name&gt;.enabled" is true.
 */
public class FeatureStateServiceImpl implements FeatureStateService {
   private final ConfigurationService _configurationService;

   public FeatureStateServiceImpl(ConfigurationService configurationService) {
      _configurationService = configurationService;
   }

   @Override
   public boolean isEnabled(Feature feature) {
      // The key uses Feature.value(), the constant's name, so UI_Multi_AZ reads
      // "feature.UI_Multi_AZ.enabled". A missing setting counts as off.
      return PropertyUtil.getBooleanProperty(_configurationService,
            "feature." + feature.value() + ".enabled", false);
   }
}

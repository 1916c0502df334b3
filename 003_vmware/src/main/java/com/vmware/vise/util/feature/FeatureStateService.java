package com.vmware.vise.util.feature;

import com.vmware.vise.util.feature.names.Feature;

/**
 * Tells which optional features are switched on.
 */
public interface FeatureStateService {
   boolean isEnabled(Feature feature);
}

/*
 * Carries the options to set on a cluster as a map from string keys to untyped values.
 */
package com.vmware.vsphere.client.host.compositecommand.specs;

import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

import java.util.Map;

/**
 * Command specification to set cluster advanced options
 */
public class SetClusterAdvancedOptionsCommandSpec extends BaseCommandSpec {
   private static final long serialVersionUID = 1L;

   public Map<String, Object> options;
}

/*
 * Pairs a logical unit ID with a policy given as string key-value pairs.
 */
package com.vmware.vsphere.client.storage;

import java.util.Map;

public class HppMultipathLunPolicySpec {
   public String logicalUnitId;
   public Map<String, String> policy;
}

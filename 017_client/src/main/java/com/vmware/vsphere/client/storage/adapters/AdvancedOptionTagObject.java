/*
 * Holds an option key and the name of its value type, both as strings.
 */
package com.vmware.vsphere.client.storage.adapters;

public class AdvancedOptionTagObject {
   public String optionValueType;
   public String optionKey;
}

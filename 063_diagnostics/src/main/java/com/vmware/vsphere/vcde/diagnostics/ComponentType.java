package com.vmware.vsphere.vcde.diagnostics;

/**
 * The components whose metrics are collected. The MBean name is the type part of the name a
 * component's diagnostic value provider is registered under.
 */
public enum ComponentType {
   API_CALLS("ApiCalls"),
   DATA_PROVIDER("DataProvider"),
   PROPERTY_COLLECTOR("PropertyCollector");

   private final String mBeanName;

   ComponentType(String mBeanName) {
      this.mBeanName = mBeanName;
   }

   public String getMBeanName() {
      return mBeanName;
   }
}

/*
 * Carries one priority class as a boxed Integer, so it can be null.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

public class FcoeConfigData {
   public Integer priorityClass;
}

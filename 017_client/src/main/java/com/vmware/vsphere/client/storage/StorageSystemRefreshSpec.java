/*
 * Holds no data; its only member is a no-argument constructor that calls super.
 */
package com.vmware.vsphere.client.storage;

public class StorageSystemRefreshSpec {

   public StorageSystemRefreshSpec() {
      super();
   }
}

/*
 * Counter that issues rising int ids starting at 1. getCurrentId returns the last id issued, or 0
 * before the first one.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures;

public final class IdGenerator {

   private int _currentId = 0;

   public int getCurrentId() {
      return _currentId;
   }

   public int incrementAndGetId() {
      _currentId++;
      return getCurrentId();
   }

}

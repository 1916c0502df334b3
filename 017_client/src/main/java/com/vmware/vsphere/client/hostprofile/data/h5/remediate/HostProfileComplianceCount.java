/*
 * Immutable holder for the number of compliant, non-compliant and unknown hosts. The constructor
 * sets the counts and getters expose them.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Data containing host profile compliance count data.
 */
@Dto
public class HostProfileComplianceCount {

   /**
    * Final fields, so a count cannot change after construction.
    */
   private final int _numberOfCompliantHosts;

   private final int _numberOfNonCompliantHosts;

   private final int _numberOfUnknownHosts;

   /**
    * Stores the counts exactly as given, with no range or consistency checks.
    */
   public HostProfileComplianceCount(
         final int numberOfCompliantHosts, final int numberOfNonCompliantHosts, final int numberOfUnknownHosts) {
      _numberOfCompliantHosts = numberOfCompliantHosts;
      _numberOfNonCompliantHosts = numberOfNonCompliantHosts;
      _numberOfUnknownHosts = numberOfUnknownHosts;
   }

   public int getNumberOfCompliantHosts() {
      return _numberOfCompliantHosts;
   }

   public int getNumberOfNonCompliantHosts() {
      return _numberOfNonCompliantHosts;
   }

   public int getNumberOfUnknownHosts() {
      return _numberOfUnknownHosts;
   }

}

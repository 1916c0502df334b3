/*
 * Tallies hosts by compliance state: compliant, non-compliant and unknown. The three counts are
 * stored exactly as given. The constructor does not check that they are non-negative or that they
 * add up to any total.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

public class HostProfileComplianceCount {
   private final int _numberOfCompliantHosts;
   private final int _numberOfNonCompliantHosts;
   private final int _numberOfUnknownHosts;

   public HostProfileComplianceCount(int numberOfCompliantHosts,
                                     int numberOfNonCompliantHosts,
                                     int numberOfUnknownHosts) {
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

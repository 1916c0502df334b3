/*
 * Holds VM vNIC entries with a high share value and maximum reservation and limit.
 */
package com.vmware.vsphere.client.dvs.api.spec;

public class VmResControlConfigInfoSpec {
   public int highShareValue;
   public VmVnicSpec[] vmVnicSpec;

   public int maxReservation;
   public int maxLimit;
}

/*
 * Connection types for a host virtual NIC; toString returns each constant's short string, e.g.
 * NDVS gives "nvds".
 */
package com.vmware.vsphere.client.h5.network.host.vnic;

public enum VnicConnectionType {
   DVS("dvs"), NDVS("nvds"), OPAQUE_NETWORK("opaqueNetwork"),
   STANDARD_NETWORK("standardNetwork"), UNKNOWN("unknown");

   private String _value = null;

   private VnicConnectionType(String value) {
      _value = value;
   }

   public String toString() {
      return _value;
   }
}

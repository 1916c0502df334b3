/*
 * Holds multicast, unicast, broadcast, dropped and exception traffic counters for distributed
 * switch ports. Both constructors set every packet count to -1 and every byte field to one given
 * string.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

/**
* Traffic statistics of DVS ports.
*/
@Dto
public class DvsPortsStatisticsSpec {
   public boolean isErrorFound;
   public long packetsInMulticast;
   public long packetsOutMulticast;
   /**
    * Byte fields are strings rather than numbers, so they can hold the constructor's default text.
    */
   public String bytesInMulticast;
   public String bytesOutMulticast;
   public long packetsInUnicast;
   public long packetsOutUnicast;
   public String bytesInUnicast;
   public String bytesOutUnicast;
   public long packetsInBroadcast;
   public long packetsOutBroadcast;
   public String bytesInBroadcast;
   public String bytesOutBroadcast;
   public long packetsInDropped;
   public long packetsOutDropped;
   public long packetsInException;
   public long packetsOutException;

   /**
    * Delegates with the error flag false; for example, new DvsPortsStatisticsSpec("N/A") gives
    * isErrorFound false, all packet counts -1 and all byte fields "N/A".
    */
   public DvsPortsStatisticsSpec(String defaultValue) {
      this(false /* is error found */, defaultValue);
   }

   public DvsPortsStatisticsSpec(boolean isErrorFound, String defaultValue) {
      this.isErrorFound = isErrorFound;
      // -1 is outside the range of a real packet count, so it stays distinguishable from a zero
      // count.
      this.packetsInMulticast = -1;
      this.packetsOutMulticast = -1;
      this.bytesInMulticast = defaultValue;
      this.bytesOutMulticast = defaultValue;
      this.packetsInUnicast = -1;
      this.packetsOutUnicast = -1;
      this.bytesInUnicast = defaultValue;
      this.bytesOutUnicast = defaultValue;
      this.packetsInBroadcast = -1;
      this.packetsOutBroadcast = -1;
      this.bytesInBroadcast = defaultValue;
      this.bytesOutBroadcast = defaultValue;
      this.packetsInDropped = -1;
      this.packetsOutDropped = -1;
      this.packetsInException = -1;
      this.packetsOutException = -1;
   }
}

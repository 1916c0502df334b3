// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;

public class PortStatistics extends DataObject {
   public long packetsInMulticast;
   public long packetsOutMulticast;
   public long bytesInMulticast;
   public long bytesOutMulticast;
   public long packetsInUnicast;
   public long packetsOutUnicast;
   public long bytesInUnicast;
   public long bytesOutUnicast;
   public long packetsInBroadcast;
   public long packetsOutBroadcast;
   public long bytesInBroadcast;
   public long bytesOutBroadcast;
   public long packetsInDropped;
   public long packetsOutDropped;
   public long packetsInException;
   public long packetsOutException;
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.VimVasaProviderInfo;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Only hostPE and each endpoint's key and protocol endpoints have getters; other fields are read
 * directly.
 */
public class VvolVolume extends FileSystemVolume {
   private static final long serialVersionUID = 1L;

   public String scId;
   public VvolVolume.HostProtocolEndpoint[] hostPE;
   public VimVasaProviderInfo[] vasaProviderInfo;
   public String protocolEndpointType;

   public VvolVolume.HostProtocolEndpoint[] getHostPE() {
      return hostPE;
   }

   public static class HostProtocolEndpoint extends DataObject {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference key;
      public ProtocolEndpoint[] protocolEndpoint;

      public ManagedObjectReference getKey() {
         return key;
      }

      public ProtocolEndpoint[] getProtocolEndpoint() {
         return protocolEndpoint;
      }
   }
}

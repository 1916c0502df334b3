// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.vmodl.DataObject;
import java.net.URI;

public class ServiceEndPoint extends DataObject {
   public URI url;
   public ServiceEndPointType endPointType;
   public String[] sslTrust;
   public URI getUrl() {
      return url;
   }
   public ServiceEndPointType getEndPointType() {
      return endPointType;
   }
   public String[] getSslTrust() {
      return sslTrust;
   }
}

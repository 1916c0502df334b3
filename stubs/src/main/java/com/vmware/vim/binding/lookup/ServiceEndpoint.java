// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.DataObject;
import java.net.URI;

public class ServiceEndpoint extends DataObject {
   public URI url;
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.cis.cm;

import com.vmware.vim.binding.cis.cm.ServiceEndPointType;

/** Implementation of {@link ServiceEndPointType}. */
public class ServiceEndPointTypeImpl extends ServiceEndPointType {

   private static final long serialVersionUID = 1L;
}

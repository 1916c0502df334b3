package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Data object representing the required information for
 * {@code NetworkSystemRefreshCommand}. Currently it doesn't hold more
 * information than the affected managed entity.
 */
@data
public class NetworkSystemRefreshSpec extends DataObjectImpl {
   /**
    * The class has no data fields; the affected entity must be supplied outside this spec.
    */
   private static final long serialVersionUID = 1L;

}

package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Spec class used for transferring parameters for the FetchDvPortsCommand.
 */
@data
public class FetchDvPortsCommandSpec extends BaseCommandSpec {

   /**
    * Default serial ID.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * The port criteria used for fetching the distributed virtual ports.
    */
   public PortCriteria portCriteria;
}

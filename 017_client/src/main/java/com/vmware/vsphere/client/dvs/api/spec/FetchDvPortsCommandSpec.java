package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * The command spec for the FetchDvPortsCommand command.
 */
public class FetchDvPortsCommandSpec extends BaseCommandSpec {
   /**
    * Criteria selecting which ports the command fetches.
    */
   public PortCriteria portCriteria;
}

package com.vmware.vise.vim.commons.messaging;

import com.vmware.cdc.vcenter.ResourceChange;

import java.util.List;

/**
 * Turns inventory changes into updates.
 */
public interface CdcProcessor<T> {
   PartialUpdate<T> process(List<ResourceChange> changes);
}

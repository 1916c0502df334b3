package com.vmware.vise.vim.commons.messaging;

import com.vmware.vise.core.model.monitor.ClientTaskInfo;

/**
 * Turns the changes of the client's own tasks into updates.
 */
public interface TaskRegistryProcessor {
   PartialUpdate<ClientTaskInfo> process();
}

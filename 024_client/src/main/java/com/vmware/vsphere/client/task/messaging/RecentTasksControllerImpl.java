/*
 * Serves the full current set of recent tasks by handing the request to DsUtil.getTasks(), which
 * runs the recent-tasks query and wraps each result as a full item.
 */
package com.vmware.vsphere.client.task.messaging;

import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.vim.commons.messaging.AbsoluteDataValuesProvider;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;

/**
 * Provides the recent tasks currently available in the DS.
 */
public class RecentTasksControllerImpl implements AbsoluteDataValuesProvider<ClientTaskInfo> {
   final private DsUtil dsUtil;

   public RecentTasksControllerImpl(DsUtil dsUtil) {
      this.dsUtil = dsUtil;
   }

   @Override
   public PartialUpdate<ClientTaskInfo> getAvailableDataValues() {
      return dsUtil.getTasks();
   }
}

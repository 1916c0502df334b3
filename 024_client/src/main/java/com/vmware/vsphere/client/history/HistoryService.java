/*
 * Contract for recording object references into a recent-items history and for reading them back
 * with names and icons.
 */
package com.vmware.vsphere.client.history;

import com.vmware.vise.core.model.OperationResult;

public interface HistoryService {
   public OperationResult addHistoryItems(HistoryItemPushSpec parameters);

   public OperationResult getHistoryItems();
}

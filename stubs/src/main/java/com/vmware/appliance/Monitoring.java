// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The monitored items of the appliance and their data. */
public interface Monitoring extends Service {
   List<MonitoringTypes.MonitoredItem> list();
   List<MonitoringTypes.MonitoredItem> list(InvocationConfig invocationConfig);
   List<MonitoringTypes.MonitoredItemData> query(MonitoringTypes.MonitoredItemDataRequest request);
   List<MonitoringTypes.MonitoredItemData> query(MonitoringTypes.MonitoredItemDataRequest request, InvocationConfig invocationConfig);
}

/*
 * Supplies, for each requested host, the most recent event recording its exit from standby mode,
 * whether it succeeded or failed and whether DRS started it or not. getProperties groups host
 * references by server GUID. For each server it asks that server's EventManager for the last
 * events of the four exit-standby types for those hosts. The events are reduced to the newest per
 * host and returned as one result item per host. A failure on one server is recorded as a method
 * fault while the other servers' results are still returned.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.event.LastEventFilterSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HostPropertyProviderAdapter implements
      PropertyProviderAdapter {

	private static final String LAST_EXISTED_STANDBY_EVENT = "lastExitedStandbyEvent";

	private final DataServiceExtensionRegistry _extensionRegistry;
	/**
	 * Event type names passed to queryLastEvent; an event of any of these four types counts as the
	 * host's last exit from standby.
	 */
	private static final String[] EXIT_STANDBY_EVENT_TYPES = new String[] {
			"vim.event.ExitStandbyModeFailedEvent",
			"vim.event.DrsExitStandbyModeFailedEvent",
			"vim.event.ExitedStandbyModeEvent",
			"vim.event.DrsExitedStandbyModeEvent" };

	public HostPropertyProviderAdapter(
			DataServiceExtensionRegistry extensionRegistry) {
		_extensionRegistry = extensionRegistry;
	}

	public void initialize() {
		_extensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
	}

	private TypeInfo[] getProvidedTypeInfos() {
		TypeInfo ti = new TypeInfo();
		ti.type = HostSystem.class.getSimpleName();
		ti.properties = new String[] { LAST_EXISTED_STANDBY_EVENT };

		return new TypeInfo[] { ti };
	}

	public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
		ValidationUtil.paramsNotNull(propertyRequest);

		Object[] objects = propertyRequest.objects;
		PropertySpec[] properties = propertyRequest.properties;

		// Returns null, not an empty ResultSet, when there are no objects or no properties to look
		// up.
		if (objects == null || objects.length == 0 || properties == null
				|| properties.length == 0) {
			return null;
		}

		ResultSet result = new ResultSet();
		ArrayList<ResultItem> allResultItems = new ArrayList<ResultItem>();
		ArrayList<Exception> faults = new ArrayList<Exception>();
		Map<String, ArrayList<ManagedObjectReference>> objectsByServerGuid = createObjectMapByServerGuid(objects);

		// One event query per server GUID, against that server's own service; the try inside the
		// loop keeps a failure on one server from dropping the other servers' results.
		for (String serverGuid : objectsByServerGuid.keySet()) {
			try {
				ManagedObjectReference[] mors = objectsByServerGuid.get(
						serverGuid).toArray(new ManagedObjectReference[] {});
				if (mors.length == 0) {
					continue;
				}

				if (isPropertyRequested(LAST_EXISTED_STANDBY_EVENT, properties)) {
					ArrayList<ResultItem> resultItems = getLastExitedStandbyEventProperty(
							serverGuid, mors);
					for (ResultItem ri : resultItems) {
						allResultItems.add(ri);
					}
				}
			} catch (Exception ax) {
				// Faults are gathered and merged into one CompositeException below, so the caller
				// receives partial items together with the error.
				faults.add(MixedUtil.getMethodFault(ax));
			}
		}

		// Merge the exceptions for each server in a single composite exception:
		if (faults.size() > 0) {
			result.error = new CompositeException(faults);
		}

		result.items = allResultItems.toArray(new ResultItem[] {});
		return result;
	}

	private boolean isPropertyRequested(String property,
			PropertySpec[] properties) {
		for (PropertySpec pSpec : properties) {
			for (String p : pSpec.propertyNames) {
				if (property.equals(p)) {
					return true;
				}
			}
		}

		return false;
	}

	private Map<String, ArrayList<ManagedObjectReference>> createObjectMapByServerGuid(
			Object[] objects) {
		HashMap<String, ArrayList<ManagedObjectReference>> objectsByServerGuid = new HashMap<String, ArrayList<ManagedObjectReference>>();
		ArrayList<ManagedObjectReference> mors;
		String serverGuid = null;

		for (Object object : objects) {
			// Objects that are not managed object references, or are not of type HostSystem, are
			// left out and so get no result item.
			if (!(object instanceof ManagedObjectReference)) {
				continue;
			}
			ManagedObjectReference mor = (ManagedObjectReference) object;
			if (mor.getType().equals(HostSystem.class.getSimpleName())) {
				serverGuid = mor.getServerGuid();
				mors = objectsByServerGuid.get(serverGuid);
				if (mors == null) {
					mors = new ArrayList<ManagedObjectReference>();
					objectsByServerGuid.put(serverGuid, mors);
				}

				mors.add(mor);
			}
		}

		return objectsByServerGuid;
	}

	private ArrayList<ResultItem> getLastExitedStandbyEventProperty(
			String serverGuid, ManagedObjectReference[] objects)
			throws Exception {
		VcService service = VimSessionUtil.getService(serverGuid);
		EventManager eventManager = (EventManager) ManagedObjectUtil
				.getManagedObject(service.getServiceInstanceContent().eventManager);

		LastEventFilterSpec spec = new LastEventFilterSpec();
		spec.entity = objects;
		spec.type = EXIT_STANDBY_EVENT_TYPES;
		// The returned events are reduced to the newest one per host below; a null result yields
		// an empty map.
		Event[] events = eventManager.queryLastEvent(spec);
		Map<String, Event> eventByHostMap = getMostRecentEventPerHost(events);
		return convertToResultItems(eventByHostMap);
	}

	private Map<String, Event> getMostRecentEventPerHost(Event[] events) {
		HashMap<String, Event> eventByHostMap = new HashMap<String, Event>();
		if (events == null) {
			return eventByHostMap;
		}

		for (Event ev : events) {
			if ((ev.host == null) || (ev.host.host == null)) {
				// No host specified in the event.
				continue;
			}

			// Keyed by the string form of the host reference so that equal references from
			// different events share one entry; convertToResultItems turns the key back into a
			// reference.
			String moref = ManagedObjectUtil.morefToString(ev.host.host);
			Event oldEvent = eventByHostMap.get(moref);
			if (oldEvent != null) {
				// Replaces only when strictly newer, so for equal creation times the event seen
				// first is kept. Example: events at 10:00 and 10:05 for one host leave the 10:05
				// one.
				if (oldEvent.createdTime.compareTo(ev.createdTime) < 0) {
					eventByHostMap.put(moref, ev);
				}
			} else {
				eventByHostMap.put(moref, ev);
			}
		}

		return eventByHostMap;
	}

	private ArrayList<ResultItem> convertToResultItems(
			Map<String, Event> eventByHostMap) {

		ArrayList<ResultItem> resultItems = new ArrayList<ResultItem>();
		ManagedObjectReference mor;

		// Hosts with no matching event have no map entry and so get no result item.
		for (String hostRefString : eventByHostMap.keySet()) {
			mor = ManagedObjectUtil.stringToMoref(hostRefString);
			ResultItem ri = new ResultItem();
			ri.resourceObject = mor;
			
			PropertyValue pv = new PropertyValue();
			pv.resourceObject = mor;
			pv.propertyName = LAST_EXISTED_STANDBY_EVENT;
			pv.value = eventByHostMap.get(hostRefString);
			
			ri.properties = new PropertyValue[] { pv };
			resultItems.add(ri);
		}

		return resultItems;
	}
}

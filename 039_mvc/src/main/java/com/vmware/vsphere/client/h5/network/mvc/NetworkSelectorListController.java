/*
 * Serves the network list view: the JSON filter spec from the request is overlaid with paging,
 * sort and field-filter values taken from flat request parameters, then passed as the parameter of
 * the "networkSelectorFilteredNetworks" property query on the target object. The value of the
 * first returned property becomes the response body. Sort and filter entries are read from indexed
 * parameter names such as "sort[0][field]" and "filter[filters][0][value]", and reading stops at
 * the first missing index.
 */
package com.vmware.vsphere.client.h5.network.mvc;

import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.serialization.JsonObjectMapper;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorFilterSpec;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorFilterSpec.FieldFilterSpec;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorResult;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller whose purpose is to retrieve the data needed for rendering the list view
 * 
 */
@Controller
@RequestMapping(NetworkSelectorListController.REQUEST_MAPPING)
public class NetworkSelectorListController {
	
	
	private final static Log _logger = LogFactory.getLog(NetworkSelectorListController.class);
	
	/**
	 * Used both as the requested property and as the name the returned property must carry, so the
	 * two uses must stay identical or the result is always null.
	 */
	private static final String NETWORK_SELECTOR_FILTERED_NETWORKS = "networkSelectorFilteredNetworks";
	
	private final ObjectReferenceService _objectReferenceService;
	private final QueryExecutor _queryExecutor;     
	private final QuerySpecBuilder _querySpecBuilder;
	private final JsonObjectMapper _jsonObjectMapper;
	
	/**
	 * DI constructor
	 *
	 * @param objectReferenceService
	 * @param queryExecutor
	 * @param querySpecBuilder
	 * @param jsonObjectMapper
	 */
	public NetworkSelectorListController(
			ObjectReferenceService objectReferenceService, 
			QueryExecutor queryExecutor,
			QuerySpecBuilder querySpecBuilder,
			JsonObjectMapper jsonObjectMapper) {
		_objectReferenceService = objectReferenceService;
		_queryExecutor = queryExecutor;
		_querySpecBuilder = querySpecBuilder;
		_jsonObjectMapper = jsonObjectMapper;
	}

	/**
	 * Returns the networks of the target object, paged, sorted and filtered per the request parameters.
	 */
	@RequestMapping(
		value = "/list",
		method = {RequestMethod.GET, RequestMethod.POST})
	public @ResponseBody NetworkSelectorResult getNetworkSelectorData(
		@RequestParam(value = "targetObjectId", required = true) String targetObjectId,
		@RequestParam(value = "skip", defaultValue = "0") int offset,
		@RequestParam(value = "take", defaultValue = "-1") int maxResultCount,	
		@RequestParam(value = "filterSpec", required = true) String filterSpecStr,
		@RequestParam Map<String, String> params) throws Exception {
		
		// A null parse result is logged and answered with a null body rather than an error.
		NetworkSelectorFilterSpec filterSpec = (NetworkSelectorFilterSpec) _jsonObjectMapper.readValue(filterSpecStr, NetworkSelectorFilterSpec.class);
		
		if (filterSpec == null) {
			_logger.error("Invalid filterSpecParam: " + filterSpecStr);
			return null;
		}		
		
		NetworkSelectorResult result = null;
		
		// Values from the request parameters replace any offset, count, order or field filters in
		// the JSON; "take" defaults to -1 and is passed through unchanged.
		filterSpec.offset = offset;
		filterSpec.networksCount = maxResultCount;
		filterSpec.order = createOrderingCriteria(params);
		filterSpec.fieldFilterSpecs = createFieldFilterSpecs(params);
	
		Object targetObjectRef = _objectReferenceService.getReference(targetObjectId);
		
		ParameterSpec paramSpec1 = new ParameterSpec();
		paramSpec1.propertyName = NETWORK_SELECTOR_FILTERED_NETWORKS;
		paramSpec1.parameter = filterSpec;
			
		// The spec is built for exactly one property, so propertySpecs[0] on the next line is the
		// spec for that property, and the filter spec travels as its parameter.
		QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(targetObjectRef, new String[]{NETWORK_SELECTOR_FILTERED_NETWORKS});			
		querySpec.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] {paramSpec1};
		
		ResultSet resultSet = _queryExecutor.getData(querySpec);
						
		// The result stays null when there are no items, when the first item has no properties, or
		// when the first property has another name.
		if (resultSet != null && resultSet.items != null && resultSet.items.length > 0 && 
				resultSet.items[0].properties != null && resultSet.items[0].properties.length > 0) {
			PropertyValue propertyValue = resultSet.items[0].properties[0];
			if (propertyValue != null && propertyValue.propertyName != null && 
				propertyValue.propertyName.equals(NETWORK_SELECTOR_FILTERED_NETWORKS)) {
				result = (NetworkSelectorResult)propertyValue.value;
			}
		}
	    
	    return result;
	}
	
	/**
	 * Walks sort[0], sort[1], … until a field is missing, so an entry after a gap is ignored; for
	 * example sort[0][field]=name, sort[0][dir]=DESC and sort[1][field]=type give name DESCENDING
	 * and then type ASCENDING. With no sort parameters it returns an empty array, not null.
	 */
	private OrderingPropertySpec[] createOrderingCriteria(Map<String, String> params) {
		ArrayList<OrderingPropertySpec> orderingPropSpecs = new ArrayList<OrderingPropertySpec>();
		
		int sortIndex = 0;
		String field = params.get("sort[" + sortIndex + "][field]"); 
		
		while(field != null) {
			String direction = params.get("sort[" + sortIndex + "][dir]");
			
			OrderingPropertySpec orderPropSpec = new OrderingPropertySpec();
			orderPropSpec.propertyNames = new String[] {field};
			orderPropSpec.orderingType = SortType.ASCENDING;		
			
			// sort in descending order only when requested
			if ("desc".equalsIgnoreCase(direction)) {
				orderPropSpec.orderingType = SortType.DESCENDING;
			}
			
			orderingPropSpecs.add(orderPropSpec);
			sortIndex++;
			
			field = params.get("sort[" + sortIndex + "][field]");
		}
		
		return orderingPropSpecs.toArray(new OrderingPropertySpec[] {});
	}

	/**
	 * Walks filter[filters][0], [1], … until a field is missing; entries with an empty field or
	 * empty value are skipped without ending the walk. For example, [0] with field=name and
	 * value="" followed by [1] with field=name and value=vm yields one filter on name for "vm". It
	 * returns null rather than an empty array when nothing is kept.
	 */
	private static FieldFilterSpec[] createFieldFilterSpecs(Map<String, String> params) {
		ArrayList<FieldFilterSpec> filterSpecs = new ArrayList<FieldFilterSpec>();
		
		int filterIndex = 0;
		String property = params.get("filter[filters][" + filterIndex + "][field]");
		
		while(property != null) {
			String value = params.get("filter[filters][" + filterIndex + "][value]");
			
			if (!property.isEmpty() && StringUtils.isNotEmpty(value)) {
				FieldFilterSpec filterSpec = new FieldFilterSpec();
				filterSpec.filterField = property;
				filterSpec.filterText = value;
				
				filterSpecs.add(filterSpec);
			}
			
			// The pre-increment moves to the next index before the lookup; the skipped-entry path
			// above relies on this to keep the loop advancing.
			property = params.get("filter[filters][" + ++filterIndex + "][field]");
		}
		
		if (filterSpecs.isEmpty()) {
			return null;
		} else {
			return filterSpecs.toArray(new FieldFilterSpec[filterSpecs.size()]);
		}
	}
	
	public static final String REQUEST_MAPPING = "/networkSelector";

}

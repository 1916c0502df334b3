/*
 * Builds the error report data for a request by filling an ErrorReportPage from the arguments and
 * copying its lists into the arrays of a new ErrorReportData. The same resolver registrar is
 * handed to the page and to the two static helpers that turn arguments or a raw object into an
 * ErrorStack.
 */
package com.vmware.vsphere.client.error.impl;

import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.error.ErrorReportArgs;
import com.vmware.vsphere.client.common.error.ErrorReportData;
import com.vmware.vsphere.client.common.error.ErrorReportService;
import com.vmware.vsphere.client.common.error.ErrorStack;
import com.vmware.vsphere.client.error.ErrorReportPage;
import com.vmware.vsphere.client.error.ErrorStackUtil;

public class ErrorReportServiceImpl implements ErrorReportService {

	/**
	 * Shared with every page and helper this service creates; it is not replaced after
	 * construction.
	 */
	private ErrorStackResolverRegistrar _errorStackResolvers;
	
	public ErrorReportServiceImpl(ErrorStackResolverRegistrar errorStackResolvers) {
		_errorStackResolvers = errorStackResolvers;
	}
	
	@Override
	public ErrorReportData getReportData(ErrorReportArgs args) {
		
		ErrorReportPage page = new ErrorReportPage(args.serverGuid, _errorStackResolvers);
		// The page getters below read what populateFrom builds, so this call must come first.
		page.populateFrom(args);
		
		ErrorReportData result = new ErrorReportData();
		
		// A zero-length array argument makes toArray return an array of that type sized to the
		// list.
		result.eventItemList = page.getEventItemList().toArray(new NameValuePair[0]);
		result.eventDetailList = page.getEventDetailList().toArray(new NameValuePair[0]);
		result.taskItemList = page.getTaskItemList().toArray(new NameValuePair[0]);
		result.taskDetailList = page.getTaskDetailList().toArray(new NameValuePair[0]);
		result.faultItemList = page.getFaultItemList().toArray(new NameValuePair[0]);
		result.faultDetailList = page.getFaultDetailList().toArray(new NameValuePair[0]);
		result.errorStack = page.getErrorStack();
		result.stackTrace = page.getStackTrace().toArray(new String[0]);
		result.stackTraceTabs = page.getStackTraceTabs().toArray(new String[0]);
		result.urlEncodedData = page.getUrlEncodedData();
		return result;
	}

	public ErrorStack getErrorStack(ErrorReportArgs args) {
		return ErrorReportPage.toErrorStack(_errorStackResolvers, args);
	}

	public ErrorStack toErrorStack(VcService vc, Object raw) {
		return ErrorStackUtil.toErrorStack(vc, _errorStackResolvers, raw);
	}
}

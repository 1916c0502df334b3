/*
 * Fetches the service instance content of one vCenter server, found by its guid, once at
 * construction, then resolves the distributed virtual switch manager from it on the first
 * getDvsManager call and keeps it for later calls. Each failure is logged and yields null rather
 * than an exception, so callers must check for null.
 */
package com.vmware.vsphere.client.networking.util;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceContent {
	
	private Log _logger = LogFactory.getLog(ServiceContent.class);
	private String _serverGuid = null;
	private ServiceInstanceContent _serviceInstanceContent = null;
	private DistributedVirtualSwitchManager _dvsManager = null;
	
	 /**
    * Constructor for ServiceContent class.
    *
    * @param serverGuid the guid of the specified vc
    */
	public ServiceContent(String serverGuid){
		_serverGuid = serverGuid;
		// This runs only once. If the service lookup fails or finds nothing, the content stays
		// null and every getDvsManager call logs and returns null.
		initialize();
	}
	
	  /**
    * Method get DistributedVirtualSwitchManager moref.
    *
    * @return the instance of the DistributedVirtualSwitchManager
    */
	public DistributedVirtualSwitchManager getDvsManager(){
		// Only a non-null manager is kept, so a failed lookup is retried on the next call.
		if (_dvsManager == null){
			if (_serviceInstanceContent == null){
				_logger.error("ServiceInstanceContent found null");
				return null; 	
			}else{
				try {
	        ManagedObjectReference dvsManagerRef = _serviceInstanceContent.dvSwitchManager;
	        if (dvsManagerRef == null) {
	       	 _logger.error("Could not get DistributerVirtualSwitchManager moref");
	       	 return null;
	        }
	        _dvsManager = (DistributedVirtualSwitchManager) ManagedObjectUtil.getManagedObject(dvsManagerRef);
	        if (_dvsManager == null) {
	       	 _logger.error("Could not get DistributerVirtualSwitchManager");
	        }
				} catch (Exception e) {
					// The exception is swallowed, and the method returns the field, which is still
					// null.
					_logger.error("Error getting DistributedVirtualSwitchManager: ", e);
				}
			}
		}
		return _dvsManager;
	}
	
	 /**
    * 	Get ServiceInstanceContent for current vc service instance.
    */
	private void initialize(){
		try {
			VcService currVcService = VimSessionUtil.getService(_serverGuid);
			if (currVcService == null){
				// When no service exists for this guid, the lookup ends without a log entry and
				// the content stays null.
				return;
			}
			_serviceInstanceContent = currVcService.getServiceInstanceContent();
		} catch (Exception e) {
			_logger.error("Error getting getServiceInstanceContent: ", e);
		} 
	}
}

package com.vmware.vsphere.client.pbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Stores counts for entities with compliant, non-compliant and storage policy compliance status 
 * unknown
 */
@data
public class ProfileComplianceSummaryData extends DataObjectImpl
{
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;
   
	/**
	 * Counters start at zero, so a summary with no entities reports zero everywhere.
	 */
	public int compliantEntitiesCount = 0;
	
	public int nonCompliantEntitiesCount = 0;
	
	public int unknownComplianceEntitiesCount = 0;
}

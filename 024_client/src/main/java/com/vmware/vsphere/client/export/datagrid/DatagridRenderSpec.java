package com.vmware.vsphere.client.export.datagrid;

import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.export.RenderSpec;

/**
 * Datagrid Render spec determines where the report will be constructed and
 * added into.
 * 
 * Instances of this type will be constructed from brokered extensions and will
 * be passed to servers as a parameter for constructing
 */
@data
@creates("Report")
public class DatagridRenderSpec extends RenderSpec {
   /**
    * Instances are passed to servers, so changing this id breaks reading instances serialized with
    * the old value.
    */
   private static final long serialVersionUID = 1L;
}

/*
 * Bundles an SMS list query spec, its target entity type and a sync flag into one serializable
 * data object.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.EntityReference;
import com.vmware.vim.binding.sms.list.QuerySpec;
import com.vmware.vise.core.model.data;

@data
public class SmsQueryListSpec extends DataObjectImpl {

   /**
    * Fixed serialization version; changing it makes previously serialized instances fail to
    * deserialize.
    */
   private static final long serialVersionUID = 1L;

   public QuerySpec querySpec;

   public EntityReference.EntityType entityType;

   public boolean isSync;
}

/*
 * Identifies a parameter by its policy, policy option and param ids, together with its value type
 * string.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class MissingTypeData {
   public String policyId;
   public String policyOptionId;
   public String paramId;
   public String valueType;
}

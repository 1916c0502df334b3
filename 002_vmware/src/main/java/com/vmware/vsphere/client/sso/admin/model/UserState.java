/*
 * Boxed Booleans let each flag be null, distinct from false.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.data;

@data
public class UserState {

   public Boolean enabled;

   public Boolean unlocked;
}

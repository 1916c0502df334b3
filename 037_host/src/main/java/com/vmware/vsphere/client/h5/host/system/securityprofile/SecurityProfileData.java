/*
 * Binds a HostSystem for a query binding fetch. On fetch, each public field is filled from the
 * host property path named in its @Property annotation, giving lockdown, exception user, crypto
 * and acceptance level data.
 */
package com.vmware.vsphere.client.h5.host.system.securityprofile;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostAccessManager;

/**
 * Contains information about security profile of a host.
 */
@QueryBinding("HostSystem")
public class SecurityProfileData {

   @Property("HostSystem/config/lockdownMode")
   public HostAccessManager.LockdownMode lockdownMode;

   @Property("HostSystem/exceptionUsers")
   public String[] exceptionUsers;

   /**
    * A primitive, so it reads false if nothing sets it.
    */
   @Property("HostSystem/isHostAccessManagerAvailable")
   public boolean isHostAccessManagerAvailable;

   @Property("HostSystem/runtime/cryptoState")
   public String cryptoState;

   /**
    * Host image acceptance level.
    */
   @Property("HostSystem/imageAcceptanceLevel")
   public String imageAcceptanceLevel;
}

/*
 * Data object collecting the inputs for adding a host: the target container, connection address
 * and credentials, certificate checks through an SSL thumbprint and a trust token, lockdown
 * choices, a VM folder, a new resource pool name, a license key and the hypervisor type.
 */
package com.vmware.vsphere.client.host.add;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.HostAccessManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class HostAddSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference         container;
   public String                         hostName;
   /**
    * As an int it defaults to 0 when not set, unlike the reference and string fields, which
    * default to null.
    */
   public int                            hostPort;
   public String                         userName;
   public String                         password;
   public String                         sslThumbprint;
   public String                         trustVerificationToken;
   /**
    * As a Boolean it can be left null. It is kept separate from lockdownMode, which holds the mode
    * value itself.
    */
   public Boolean                        enableLockDownMode;
   public HostAccessManager.LockdownMode lockdownMode;
   public ManagedObjectReference         vmFolder;
   public String                         newRpName;
   public String                         licenseKey;

   // The hypervisor type of the host being added
   public String hypervisorType;
}

/*
 * A Spring-wired factory whose borrow method opens a fresh VIM connection on each call and wraps
 * it in a new VServiceHandle aimed at the VSM service locator. The caller receives sole ownership
 * of the handle and of the connection inside it.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vservice;

import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vcloud.vlsi.core.VlsiClientService;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.RawSvcConnection;

import org.springframework.beans.factory.annotation.Autowired;

public class VServiceHandleFactory {

   private static final Logger log = LoggerHelper.getLogger(VServiceHandleFactory.class.getName());

   @Autowired
   private VlsiClientService vlsiClientService;
   @Autowired
   private ListenableFutureFactory listenableFutureFactory;

   public VServiceHandle borrowVServiceHandle() {
      // If the handle's constructor throws, it disconnects this connection itself, so no cleanup
      // is needed here.
      RawSvcConnection svcConnection = RawSvcConnection.connectToVim();
      VServiceHandle retval = new VServiceHandle(vlsiClientService.getServiceBehaviorContext(), svcConnection, VlsiClientFactory.getServiceLocator(VlsiClientFactory.Service.VSM), listenableFutureFactory);
      log.trace("borrowVServiceHandle called on {0}", retval.getUri());
      return retval;
   }

}

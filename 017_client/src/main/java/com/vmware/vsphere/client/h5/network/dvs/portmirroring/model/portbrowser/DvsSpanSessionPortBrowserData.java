/*
 * Wraps the port rows listed in the span session port browser.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portbrowser;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsSpanSessionPortBrowserData {

   public DvsSpanSessionPortBrowserPortData[] ports;

}

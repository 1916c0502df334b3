package com.vmware.vsphere.client.network;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Parameter object for refreshing the network system
 */
@Dto
public class NetworkSystemRefreshSpec {

}

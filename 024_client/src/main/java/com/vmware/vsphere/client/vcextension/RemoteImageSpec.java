package com.vmware.vsphere.client.vcextension;

import com.vmware.vise.core.model.data;

/**
 * An image read from a remote URL, as the data service hands it out: its id (the URL and size) and
 * its data. The summary models read it as the spec type it extends.
 */
@data
public class RemoteImageSpec extends com.vmware.vsphere.client.vcextension.spec.RemoteImageSpec {
}

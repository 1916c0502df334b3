/*
 * Log bundle download spec subtype that adds no fields.
 */
package com.vmware.vsphere.client.folder;

import com.vmware.vise.core.model.data;

@data
public class ScaPublishedLogBundleDownloadSpec extends LogBundleDownloadSpec {

    private static final long serialVersionUID = 1L;

}

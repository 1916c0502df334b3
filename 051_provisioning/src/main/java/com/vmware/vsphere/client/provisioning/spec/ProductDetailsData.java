/*
 * Groups the OVF name and product, certificate, size and extra configuration parameters that
 * describe the package's product details.
 */
package com.vmware.vsphere.client.provisioning.spec;

import com.vmware.vcenter.ovf.CertificateParams;
import com.vmware.vcenter.ovf.ExtraConfigParams;
import com.vmware.vcenter.ovf.NameAndProductParams;
import com.vmware.vcenter.ovf.SizeParams;

public class ProductDetailsData {
   public NameAndProductParams nameAndProductParams;
   public CertificateParams certificateParam;
   public SizeParams sizeParams;
   public ExtraConfigParams extraConfigParams;
}

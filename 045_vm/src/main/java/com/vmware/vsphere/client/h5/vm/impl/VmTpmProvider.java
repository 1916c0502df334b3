/*
 * Supplies on-demand virtual TPM properties for a VM: whether it has a vTPM device, and its parsed
 * endorsement key certificates and CSRs. Both public getters go through getVirtualTpmDevice, which
 * reads config.hardware via the injected QueryExecutor and returns the first VirtualTPM among the
 * devices. setQueryExecutor must be called before either getter. Each unparsable entry is logged
 * and skipped, so the result lists hold only entries that parsed.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualTPM;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.security.CertificateInfo;
import com.vmware.vsphere.client.commonservice.util.CertificateExtendedUtil;
import com.vmware.vsphere.client.commonservice.util.CertificateSigningRequestInfo;
import com.vmware.vsphere.client.commonservice.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OnDemand property provider for vTPM data.
 *
 */
public class VmTpmProvider implements PropertyProviderBean {
   private final static Log _logger = LogFactory.getLog(VmTpmProvider.class);

   public static final String CONFIG_HARDWARE_PROP = "config.hardware";
   private QueryExecutor _queryExecutor;

   public void setQueryExecutor(QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   @type("VirtualMachine")
   public boolean getTpmEnabled(ManagedObjectReference vmRef) throws Exception {
      // False when the hardware property is null or no TPM device is present; query exceptions
      // propagate to the caller.
      return getVirtualTpmDevice(vmRef) != null;
   }

   @type("VirtualMachine")
   public CertificatesCSRsInfo getTpmCertificates(ManagedObjectReference vmRef) throws Exception {
      VirtualTPM device = getVirtualTpmDevice(vmRef);

      List<CertificateInfo> certInfos = new ArrayList<CertificateInfo>();
      List<CertificateSigningRequestInfo> csrInfos = new ArrayList<CertificateSigningRequestInfo>();

      // With no device both lists stay empty rather than null.
      if (device != null) {
         // get CSRs
         Binary[] csrs = device.endorsementKeyCertificateSigningRequest;
         if (csrs != null && csrs.length > 0) {
            // The index counts every entry, failed ones included, so the logged index matches the
            // source array; if the second of three CSRs fails, the log says index 1 and csrInfos
            // holds two entries.
            int index = 0;
            for (Binary csr : csrs) {
               try {
                  CertificateSigningRequestInfo csrInfo =
                     CertificateExtendedUtil.getCertificateSigningRequestInfo(csr.asArray());
                  csrInfos.add(csrInfo);
               } catch (Exception e) {
                  _logger.error("Error parsing vTPM CSR for : " + vmRef
                        + ", at index: " + index
                        + ", endorsementKeyCertificateSigningRequest data = "
                        + Arrays.toString(csr.asArray()),
                        e);
               }
               index++;
            }
         }

         // get EndorsementKeyCertificates
         Binary[] certs = device.endorsementKeyCertificate;
         if (certs != null && certs.length > 0) {
            // Same counting as for CSRs: the logged index is the position in
            // endorsementKeyCertificate, not in certInfos.
            int index = 0;
            for (Binary cert : certs) {
               try {
                  CertificateInfo certInfo =
                     CertificateExtendedUtil.getCertificateInfo(cert.asArray());
                  certInfos.add(certInfo);
               } catch (Exception e) {
                  _logger.error("Error parsing vTPM certificate for : " + vmRef
                        + ", at index: " + index
                        + ", endorsementKeyCertificate data = "
                        + Arrays.toString(cert.asArray()),
                        e);
               }
               index++;
            }
         }

      }
      return new CertificatesCSRsInfo(certInfos, csrInfos);
   }

   private VirtualTPM getVirtualTpmDevice(ManagedObjectReference vmRef)
      throws Exception {
      PropertyValue[] pvs = _queryExecutor.getProperties(vmRef, new String[] {CONFIG_HARDWARE_PROP});
      VirtualHardware hardwareResult = (VirtualHardware) Util.getProperty(pvs, CONFIG_HARDWARE_PROP);

      // A missing hardware property is logged and treated the same as having no TPM.
      if (hardwareResult == null) {
         _logger.error("null returned for " + CONFIG_HARDWARE_PROP + " on VM " + vmRef);
         return null;
      }

      VirtualDevice[] devices = hardwareResult.getDevice();
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualTPM) {
            // Only the first TPM device found is returned; any later one is ignored.
            return (VirtualTPM) device;
         }
      }
      return null;
   }

   /**
    * Result holder with public mutable lists; as a non-static inner class, each instance is tied
    * to an enclosing VmTpmProvider.
    */
   public class CertificatesCSRsInfo {
      public List<CertificateInfo> certificateInfos;
      public List<CertificateSigningRequestInfo> csrInfos;

      CertificatesCSRsInfo(List<CertificateInfo> certificateInfos, List<CertificateSigningRequestInfo> csrInfos) {
         this.certificateInfos = certificateInfos;
         this.csrInfos = csrInfos;
      }
   }
}

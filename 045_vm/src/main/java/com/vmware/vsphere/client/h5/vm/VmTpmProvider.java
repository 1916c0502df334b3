/*
 * Exposes two VirtualMachine properties from the VM's virtual TPM device: whether such a device
 * exists, and its parsed endorsement key certificates and certificate signing requests. Both
 * getters go through getVirtualTpmDevice, which reads the config.hardware property through the
 * query executor. That executor must be supplied with setQueryExecutor before any getter runs.
 * Each binary entry is parsed on its own; a failure is logged and the entry skipped, so the
 * returned lists can be shorter than the device arrays.
 */
package com.vmware.vsphere.client.h5.vm;

import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualTPM;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.security.CertificateInfo;
import com.vmware.vise.util.security.CertificateSigningRequestInfo;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vsphere.client.commonservice.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmTpmProvider implements PropertyProviderBean {

    private static final Log _logger = LogFactory
            .getLog(VmTpmProvider.class);

    public static final String CONFIG_HARDWARE_PROP = "config.hardware";

    /**
     * Null until setQueryExecutor is called; getVirtualTpmDevice dereferences it.
     */
    private QueryExecutor _queryExecutor;

    public void setQueryExecutor(QueryExecutor queryExecutor) {
        _queryExecutor = queryExecutor;
    }

    /**
     * False both when the hardware property is missing and when the VM has no TPM device.
     */
    @type("VirtualMachine")
    public boolean getTpmEnabled(final ManagedObjectReference vmRef)
            throws Exception {
        return getVirtualTpmDevice(vmRef) != null;
    }

    /**
     * Never returns null; with no device, both lists come back empty.
     */
    @type("VirtualMachine")
    public CertificatesCSRsInfo getTpmCertificates(
            final ManagedObjectReference vmRef) throws Exception {
        final VirtualTPM device = getVirtualTpmDevice(vmRef);
        List<CertificateInfo> certInfos = new ArrayList<>();
        List<CertificateSigningRequestInfo> csrInfos =
                new ArrayList<>();


        if (device != null) {
            // Parse CSR binary objects
            Binary[] csrs =
                    device.endorsementKeyCertificateSigningRequest;
            // The index counts positions in the device array, including entries that failed. A
            // failure on the second CSR is therefore logged with index 1.
            if (csrs != null && csrs.length > 0) {
                int index = 0;
                for (Binary csr : csrs) {
                    try {
                        CertificateSigningRequestInfo csrInfo =
                                CertificateUtil
                                        .getCertificateSigningRequestInfo(csr
                                                .asArray());
                        csrInfos.add(csrInfo);
                    } catch (Exception e) {
                        _logger.error(
                                "Error parsing vTPM CSR for : "
                                        + vmRef + ", at index: "
                                        + index
                                        + ", endorsementKeyCertificateSigningRequest data = "
                                        + csr.asArray(), e);
                    }
                    // Increments after the try/catch so that failed entries advance the index too.
                    index++;
                }
            }

            Binary[] certs = device.endorsementKeyCertificate;
            // Parse EK certificates
            if (certs != null && certs.length > 0) {
                // Counted separately from the CSR index, so each log refers to a position in its
                // own array.
                int index = 0;
                for (Binary cert : certs) {
                    try {
                        CertificateInfo certInfo =
                                CertificateUtil.getCertificateInfo(cert
                                        .asArray());
                        certInfos.add(certInfo);
                    } catch (Exception e) {
                        _logger.error(
                                "Error parsing vTPM certificate for : "
                                        + vmRef + ", at index: "
                                        + index
                                        + ", endorsementKeyCertificate data = "
                                        + cert.asArray(), e);
                    }
                    index++;
                }
            }
        }

        // Each list keeps the device-array order of the entries that parsed.
        return new CertificatesCSRsInfo(certInfos, csrInfos);
    }

    /**
     * Returns the first VirtualTPM among the hardware devices, or null if the hardware property is
     * absent or no device is a VirtualTPM.
     */
    private VirtualTPM getVirtualTpmDevice(ManagedObjectReference vmRef)
            throws Exception {

        PropertyValue[] pvs =
                _queryExecutor.getProperties(vmRef,
                        new String[] { CONFIG_HARDWARE_PROP });

        VirtualHardware hardwareResult =
                ((VirtualHardware) Util.getProperty(pvs, CONFIG_HARDWARE_PROP));


        // A missing hardware property is logged and reported as having no TPM rather than raising
        // an error.
        if (hardwareResult == null) {
            _logger.error("null returned for " + CONFIG_HARDWARE_PROP
                    + " on VM " + vmRef);
            return null;
        }

        VirtualDevice[] devices = hardwareResult.getDevice();
        // Only the first TPM found is used; any later one is ignored.
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualTPM) {
                return (VirtualTPM) device;
            }
        }

        return null;
    }

    /**
     * A non-static inner class, so each instance is tied to a VmTpmProvider. Its constructor is
     * package-private, so outside the package it is only read, not created.
     */
    public class CertificatesCSRsInfo {
        public List<CertificateInfo> certificateInfos;
        public List<CertificateSigningRequestInfo> csrInfos;

        CertificatesCSRsInfo(List<CertificateInfo> certificateInfos,
                List<CertificateSigningRequestInfo> csrInfos) {
            this.certificateInfos = certificateInfos;
            this.csrInfos = csrInfos;
        }
    }
}

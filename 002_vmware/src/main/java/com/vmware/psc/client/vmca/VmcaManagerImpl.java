/*
 * Spring component that gets a VmcaService through its constructor and forwards
 * generateCertificate with all five arguments unchanged, returning the service's private key entry
 * as is. It keeps no state other than that injected service.
 */
package com.vmware.psc.client.vmca;

import com.vmware.certificate.Request;
import com.vmware.vise.vim.vmca.VmcaService;

import java.security.KeyStore;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmcaManagerImpl implements VmcaManager {

    private final VmcaService _vmcaService;

    @Autowired
    public VmcaManagerImpl(VmcaService vmcaService) {
        this._vmcaService = vmcaService;
    }

    @Override
    public KeyStore.PrivateKeyEntry generateCertificate(String fqdn, Request request,
            int duration, Date startDate, Date endDate) {
        return _vmcaService.generateCertificate(fqdn, request, duration, startDate, endDate);
    }

}

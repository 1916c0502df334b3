/*
 * Declares one operation that produces a private key entry for a host name and request.
 */
package com.vmware.psc.client.vmca;

import com.vmware.certificate.Request;

import java.security.KeyStore;
import java.util.Date;

public interface VmcaManager {
    KeyStore.PrivateKeyEntry generateCertificate(String fqdn, Request request, int duration,
            Date startDate, Date endDate);
}

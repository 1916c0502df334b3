/*
 * Turns a VecsEntry and its store name into a data object: it copies the alias, date and type, and
 * wraps each chain certificate in an X509Spec in order. A null chain leaves an empty list, and a
 * missing CRL leaves the crl field null.
 */
package com.vmware.psc.client.vecs.dto;

import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryType;
import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.security.certificates.X509CrlSpec;
import com.vmware.vise.vim.security.certificates.X509Spec;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@data
public class VecsEntryDto {

    public String alias;
    public String store;
    public List<X509Spec> certificateChain;
    public Date date;
    public VecsEntryType type;
    public X509CrlSpec crl;

    public VecsEntryDto(VecsEntry entry, String store) {
        this.alias = entry.alias;
        this.date = entry.date;
        this.type = entry.entryType;
        this.store = store;
        this.certificateChain = new ArrayList<X509Spec>();

        if (entry.certificateChain != null) {
            for (X509Certificate cert : entry.certificateChain) {
                X509Spec spec = new X509Spec(cert);
                this.certificateChain.add(spec);
            }
        }
        if (entry.crl != null) {
            this.crl = new X509CrlSpec(entry.crl);
        }
    }
}

/*
 * Data object holding a server, store, alias, certificate and key bytes, key password and an
 * autoRefresh flag.
 */
package com.vmware.psc.client.vecs.dto;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VecsPrivateKeySpec extends DataObjectImpl {

    public String server;
    public String store;
    public String alias;
    public byte[] certificate;
    public byte[] key;
    public String keyPassword;
    public boolean autoRefresh;

}

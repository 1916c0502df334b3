/*
 * Builds VMOMI clients for one fixed URI and configuration; the VIM version starts as version10
 * and can be changed with setVersion.
 */
package com.vmware.vsphere.client;

import com.vmware.vim.binding.vim.version.version10;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;

import java.net.URI;

/**
 * Creates a VLSI client instance with a configurable vim version.
 */
public class VlsiClientFactory {

   private static final Class<?> DEFAULT_VIM_VERSION = version10.class;

   private final ClientConfiguration config;
   private final URI uri;
   private Class<?> version;

   public VlsiClientFactory(URI uri, ClientConfiguration config) {
      this.config = config;
      this.uri = uri;
      this.version = DEFAULT_VIM_VERSION;
   }

   public Client createClient() {
      return Client.Factory.createClient(uri, version, config);
   }

   ClientConfiguration getConfig() {
      return config;
   }

   /**
    * Not checked for null; the class takes effect only for clients created by later createClient
    * calls.
    */
   public void setVersion(Class<?> version) {
      this.version = version;
   }

}

package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;

/**
 * A service that uses the VimVersionFinder to answer the question
 * which version of VIM should the caller connect to.
 *
 */
public class VimVersionLookup {

   private final VimVersionFinder versionFinder;

   public VimVersionLookup(VimVersionFinder versionFinder) {
      this.versionFinder = versionFinder;
   }

   /**
    * @param uri The URI representing vimServiceVersions.xml file.  See
    * {@link com.vmware.vsphere.vcde.vspheremgmt.vim.VimVersionFinder#formatVimServiceVersionsUri(java.net.URI)}
    * for more info.
    * @return An instance of {@link com.vmware.vim.vmomi.core.types.VmodlVersion} representing
    * the version returned by VIM endpoint.  This is the version you connect to.
    */
   public VmodlVersion retrieveCompatibleVimVersion(final URI uri) {
      // Returns the first recognized version in the endpoint's document, with no matching against
      // desired versions. Throws when none is recognized.
      return versionFinder.parse(uri).getPrimaryVersion();
   }

}

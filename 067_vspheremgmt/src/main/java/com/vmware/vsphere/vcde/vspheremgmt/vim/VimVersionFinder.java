package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vsphere.vcde.http.httpclient.GetHttpRequest;
import com.vmware.vsphere.vcde.http.httpclient.HttpClientConfiguration;
import com.vmware.vsphere.vcde.http.httpclient.HttpClientSession;
import com.vmware.vsphere.vcde.http.httpclient.HttpResponse;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.trust.TrustManagerConfigurationService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * A parser that is able to parse the vimServiceVersions.xml returned by VIM to determine the
 * version of VIM that we should use.
 *
 */
public class VimVersionFinder {

   private static final String VIM_SERVICE_VERSIONS_XML = "vimServiceVersions.xml";

   private final TrustManagerConfigurationService trustManagerConfigurationService;
   private static Logger logger = LoggerHelper.getLogger(VimVersionFinder.class.getName());

   /**
    * Versions are kept in document order: each namespace's current version, followed by its prior
    * versions.
    */
   public static class VimVersionFinderResult {
      private final List<VmodlVersion> versionList = new LinkedList<VmodlVersion>();

      private VimVersionFinderResult() {
         // created only by the enclosing finder
      }

      /**
       * From a list of desired VIM versions presented as a String of the form 'vim.version.versionN'
       * find a matching VmodlVersion.
       *
       * @param desiredVersionList
       * @return a VmodlVersion match, or null if there is none
       */
      public VmodlVersion findMatch(List<String> desiredVersionList) {
         // The caller's preference order wins. The first desired id with any endpoint match is
         // returned, wherever that match sits in the endpoint's list.
         for(String desiredVersion : desiredVersionList) {
            for(VmodlVersion vmodlVersion : versionList) {
               if(vmodlVersion.getVersionId().equals(desiredVersion)) {
                  return vmodlVersion;
               }
            }
         }
         String desiredVersionListJoined = StringUtils.join(desiredVersionList, ",");
         String endpointVersionListJoined = StringUtils.join(versionList, ",");
         logger.error("Could not find match for endpoint versions {0} against VCD's versions {1}", endpointVersionListJoined, desiredVersionListJoined);
         return null;
      }

      /**
       * Throws IndexOutOfBoundsException when the document held no version known to
       * VmodlVersionMap.
       */
      public VmodlVersion getPrimaryVersion() {
         return versionList.get(0);
      }

      private void add(VmodlVersion newVmodlVersion) {
         versionList.add(newVmodlVersion);
      }

      /**
       * Returns a count of the number of VmodlVersions known to this parser.
       * @return An integer denoting the number of VmodlVersions known to this parser.
       */
      public int size() {
         return versionList.size();
      }
   }

   public VimVersionFinder(TrustManagerConfigurationService trustManagerConfigurationService) {
      this.trustManagerConfigurationService = trustManagerConfigurationService;
   }

   /**
    * URIs constructed inside of VCDE may be too much or too little to access the versions file. For example,
    * they may end with "/sdk" instead of the file and "/sdk" means something different in VIM then
    * the versions file <code>vimServiceVersions.xml</code>.
    *
    * @param uri       One of the following suffixes
    *                  <ul>
    *                      <li><code>/sdk</code></li>
    *                      <li><code>/sdk/vimService</code></li>
    *                      <li><code>/sdk/vimServiceVersions.xml</code></li>
    *                  </ul>
    *                  A URI already ending with the versions file is returned as is.  Otherwise, we return
    *                  a URI with the path <code>/sdk/vimServiceVersions.xml</code>.
    * @return URI with the {@link #VIM_SERVICE_VERSIONS_XML} suffix
    */
   static URI formatVimServiceVersionsUri(URI uri) throws URISyntaxException {
      // Example: "/sdk/vimService/" loses its trailing slash, then its last segment, and becomes
      // "/sdk/vimServiceVersions.xml".
      String path = uri.getPath();
      if(path.endsWith("/" + VIM_SERVICE_VERSIONS_XML)) {
         return uri;
      }

      if(path.endsWith("/")) {
         path = path.substring(0, path.length() - 1);
      }

      if(path.endsWith("/vimService")) {
         // split drops empty tokens, so the leading slash is added back when rejoining.
         String[] pathSplit = StringUtils.split(path, "/");
         String[] choppedPath = (String[]) ArrayUtils.subarray(pathSplit, 0, pathSplit.length - 1);
         path = "/" + StringUtils.join(choppedPath, "/");
      }

      // With assertions disabled, a path not ending in "/sdk" is kept as is and no file name is
      // appended.
      assert path.endsWith("/sdk");
      if(path.endsWith("/sdk")) {
         path = path + "/" + VIM_SERVICE_VERSIONS_XML;
      }
      // Only scheme, host, port and path are kept; user info, query and fragment are dropped.
      return new URI(uri.getScheme(), null, uri.getHost(),
         uri.getPort(), path, null, null);
   }

   /**
    * Setup and parse failures are rethrown as RuntimeException. The stream is left open for the
    * caller to close.
    */
   public VimVersionFinderResult parse(InputStream inputStream) {
      SAXReader xmlReader = new SAXReader();
      try {
         // the document comes from a remote endpoint, so external entities are not resolved
         xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch(SAXException e) {
         throw new RuntimeException(e);
      }
      try {
         return parseVimServiceVersionsXml(xmlReader.read(inputStream));
      } catch(DocumentException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * @param uri The URI pointing to the vimServiceVersions.xml file.  See
    *            {@link #formatVimServiceVersionsUri(java.net.URI)} for more info.
    */
   public VimVersionFinderResult parse(URI uri) {
      try {
         uri = formatVimServiceVersionsUri(uri);
      } catch(URISyntaxException e) {
         throw new RuntimeException(e);
      }

      VimVersionFinderResult retval = null;
      // The session is destroyed in finally, whether or not the request and parse succeed.
      HttpClientSession httpSession = getHttpClientSession();
      try {
         HttpResponse response = httpSession.getClient().execute(new GetHttpRequest(uri));
         InputStream contentStream = response.getContentStream();
         retval = parse(contentStream);
         contentStream.close();
      } catch(IOException e) {
         throw new RuntimeException(e);
      } finally {
         httpSession.destroy();
      }

      return retval;
   }

   /**
    * Create an HTTPClientSession with the trust manager (if set),
    * while still obeying the Factory method conventions.
    */
   private HttpClientSession getHttpClientSession() {
      // Without the service, the session is built from a default HttpClientConfiguration with no
      // trust manager set.
      if(trustManagerConfigurationService != null) {
         HttpClientConfiguration httpClientConfiguration =
            new HttpClientConfiguration.Builder().trustManager(trustManagerConfigurationService.getTrustManager()).strictHostnameVerifier(trustManagerConfigurationService.isStrictTrust()).build();
         return HttpClientSession.Factory.create(httpClientConfiguration);
      } else {
         return HttpClientSession.Factory.create(new HttpClientConfiguration.Builder().build());
      }
   }

   private VimVersionFinderResult parseVimServiceVersionsXml(Document document) {
      VimVersionFinderResult versionsResult = new VimVersionFinderResult();
      List namespaceList = document.selectNodes("/namespaces/namespace");
      for(Object namespaceObject : namespaceList) {
         Node namespaceNode = (Node) namespaceObject;
         // A name such as "urn:vim25" is looked up as "internalvim25". A name without a colon
         // throws ArrayIndexOutOfBoundsException, and a missing name or version element throws
         // NullPointerException.
         String namespaceName = namespaceNode.selectSingleNode("name").getText();

         // <namespace>
         // <name>urn:vim25</name>
         // <version>vim.version.version4</version>
         // <priorVersions>
         // <version>vim.version.version3</version>
         // </priorVersions>
         // </namespace>

         String namespace = StringUtils.split(namespaceName, ":")[1];
         namespace = "internal" + namespace;

         String version = namespaceNode.selectSingleNode("version").getText();
         // namespaces that aren't recognized by the VmodlVersionMap are ignored
         VmodlVersion vmodlTypeMapVersion = VmodlVersionMap.Factory.getVmodlVersionMap()
            .findVersion(namespace, version);
         // Unrecognized versions are skipped, so size() can be smaller than the number of version
         // elements, or zero.
         if(vmodlTypeMapVersion != null) {
            versionsResult.add(vmodlTypeMapVersion);
         }
         List priorVersionsList = namespaceNode.selectNodes("priorVersions/version");
         for(Object priorVersionsObject : priorVersionsList) {
            Node priorVersionsNode = (Node) priorVersionsObject;
            VmodlVersion priorVersionVmodlTypeMapVersion = VmodlVersionMap.Factory.getVmodlVersionMap()
               .findVersion(namespace, priorVersionsNode.getText());
            if(priorVersionVmodlTypeMapVersion != null) {
               versionsResult.add(priorVersionVmodlTypeMapVersion);
            }
         }
      }
      return versionsResult;
   }

}

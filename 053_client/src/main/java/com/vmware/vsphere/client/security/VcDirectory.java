package com.vmware.vsphere.client.security;

import com.vmware.vim.binding.vim.version.internal.version7;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * VcDirectory stores information about registered VC servers
 */
public class VcDirectory {

   /**
    * list of registed vc's
    */
   private List<ServerInfoEx> _vcServers = null;

   private static final Log _logger = LogFactory.getLog(VcDirectory.class);

   //
   // File constants
   //

   private static final String PERSISTENCE_STORE_BASEDIR = "PS_BASEDIR";
   private static final String VC_DIRECTORY_FOLDER = "SerenityDB";

   //
   // XML Constants
   //

   private static final String SERVICE_URL = "serviceUrl";
   private static final String SERVICE_GUID = "serviceGuid";
   private static final String SERVER_INFO_TYPE = "com.vmware.vise.usersession.ServerInfo";
   private static final String ROOT_ELEMENT_TYPE = "VcDirectory";
   private static final String THUMBPRINT = "thumbprint";
   private static final String API_VERSION = "apiVersion";
   private static final String VC_DIRECTORY_VERSION = "directoryVersion";

   // NGC 5.1 version number
   private static final String NGC_VERSION = "5.1";

   // MN version number
   private static final String MN_VERSION = "5.0";
   private static final String MN_NEXT_VERSION = "5.1";

   // API version for version7
   private static final String MN_API_VERSION = "5.0";

   /**
    * This flag is used to indicate if there is a change in the VcDirectory.xml
    * and the contents of the in memory list needs to be refreshed.
    * It should be marked dirty when vc's are added or removed from the Database.
    */
   private boolean _dirty = false;

   private final String _fileName;

   public VcDirectory(String fileName) {
      _fileName = fileName;

      // Fix SerenityDB directory
      updateServerInfoTypeTags();
      sanitizeVcDirectory();
   }

   /**
    * Gets a list of registered vc's
    *
    * @return
    */
   public ServerInfoEx[] getVcServers() {
      List<ServerInfoEx> vcServers = loadVcDirectory();
      if (vcServers == null) {
         _logger.info("No vc's found in the directory.");
         return new ServerInfoEx[0];
      }

      ServerInfoEx[] result = vcServers.toArray(new ServerInfoEx[0]);
      return result;
   }

   /**
    * check if a vc is pre-registered
    *
    * @param serviceUrl
    * @param serviceGuid
    * @return
    */
   public boolean isServerPreRegistered(String serviceUrl, String serviceGuid) {
      ServerInfo sInfo = getServerInfo(serviceUrl, serviceGuid);
      if (sInfo != null) {
         return true;
      }

      return false;
   }

   /**
    * Gets ServerInfo for the specified vCenter server
    *
    * @param serviceUrl
    * @param serviceGuid
    * @return
    */
   public ServerInfoEx getServerInfo(String serviceUrl, String serviceGuid) {
      if(StringUtil.isNullOrEmpty(serviceUrl)
         && StringUtil.isNullOrEmpty(serviceGuid)) {
         // With neither key given there is nothing to match, so null is returned without reading
         // the file.
         return null;
      }

      List<ServerInfoEx> vcServers = loadVcDirectory();
      if (vcServers == null) {
         return null;
      }

      // Each entry is tested against the guid first and then against the URL, before moving to the
      // next entry. An earlier entry with the same URL is returned even if a later entry has the
      // matching guid.
      for (ServerInfoEx sInfo : vcServers) {

         // check the service guid first
         if(!StringUtil.isNullOrEmpty(serviceGuid) && serviceGuid.equals(sInfo.serviceGuid)) {
            return sInfo;
         }

         // If the service guid is null then check the URL. This is just
         // a backup
         if (sInfo.serviceUrl.equals(serviceUrl)) {
            return sInfo;
         }
      }

      return null;
   }

   /**
    * Adds a vc to the Directory
    *
    * @param vcUrl
    * @throws Exception
    */
   public void addVc (String vcUrl, String vcGuid, String thumbprint, String apiVersion) throws Exception {

      // This uses the same monitor as the synchronized methods, so add, remove and the startup
      // rewrites never interleave their read-modify-write of the file.
      synchronized (this) {
         try {
            String vcDirectoryXml = getVcDirectoryXml();

            Document doc = null;
            if (vcDirectoryXml == null
                  && new File(getVcDirectoryBaseDir(), _fileName).exists()) {
               throw new IOException("Unable to read existing vc directory file");
            }
            if (StringUtil.isNullOrEmpty(vcDirectoryXml)) {
               // creating a new VcDirectory.xml
               DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
               DocumentBuilder builder = factory.newDocumentBuilder();
               DOMImplementation impl = builder.getDOMImplementation();
               doc = impl.createDocument(null, null, null);
               Element arrayElement = doc.createElement(ROOT_ELEMENT_TYPE);
               // A file created here already carries "5.1", so sanitizeVcDirectory leaves it
               // alone.
               arrayElement.setAttribute(VC_DIRECTORY_VERSION, NGC_VERSION);
               doc.appendChild(arrayElement);
            } else {
               //
               // Get the XML document using DOM parsing
               //
               doc = XMLUtil.parseXml(vcDirectoryXml);
            }

            Element newVc = createServerInfoElement(doc, vcUrl, vcGuid, thumbprint, apiVersion);

            // Entries are appended without checking for an existing URL or guid, so adding the
            // same vCenter twice stores two entries.
            doc.getDocumentElement().appendChild(newVc);

            //xml to text
            String newVcDirectoryXml = XMLUtil.xmlToString(doc);

            saveVcDirectory(newVcDirectoryXml);

         } catch (Exception ex) {
            _logger.error("Error when registerting vCenter server", ex);
            throw ex;
         }
      }
   }

   /**
    * Creates a ServerInfo dom element with the specified attributes
    *
    * @param doc
    * @param vcUrl
    * @param vcGuid
    * @param apiVersion
    * @param thumbprint
    * @return
    */
   private Element createServerInfoElement(Document doc, String vcUrl,
                                          String vcGuid, String thumbprint,
                                          String apiVersion) {
      // Create new vc
      Element newVc = doc.createElement(SERVER_INFO_TYPE);

      // Save vc server url
      Element urlElement = doc.createElement(SERVICE_URL);
      urlElement.appendChild(doc.createTextNode(vcUrl));
      newVc.appendChild(urlElement);

      //
      // Save vc guid if it is available
      //
      if (!StringUtil.isNullOrEmpty(vcGuid)) {
         Element guidElement = doc.createElement(SERVICE_GUID);
         guidElement.appendChild(doc.createTextNode(vcGuid));
         newVc.appendChild(guidElement);
      }

      //
      // Save thumbprint if it is available
      //
      if (!StringUtil.isNullOrEmpty(thumbprint)) {
         Element thumbprintElement = doc.createElement(THUMBPRINT);
         thumbprintElement.appendChild(doc.createTextNode(thumbprint));
         newVc.appendChild(thumbprintElement);
      }

      //
      // Save api version if it is available
      //
      if (!StringUtil.isNullOrEmpty(apiVersion)) {
         Element versionElement = doc.createElement(API_VERSION);
         versionElement.appendChild(doc.createTextNode(apiVersion));
         newVc.appendChild(versionElement);
      }

      return newVc;
   }


   /**
    * Removes a vc from the directory
    *
    * @param vcUrl
    * @throws Exception
    */
   public void removeVc(String vcUrl) throws Exception {
      synchronized (this) {
         try {
            String vcDirectoryXml = getVcDirectoryXml();

            Document doc = XMLUtil.parseXml(vcDirectoryXml);

            NodeList nodes = doc.getElementsByTagName(
                  SERVER_INFO_TYPE);

            boolean vcFound = false;
            for (int index = 0; index < nodes.getLength(); index++) {
               Element e = (Element) nodes.item(index);
               String url = XMLUtil.getChildTagValue(e, SERVICE_URL);
               // Only the first entry with this exact URL is removed. The file is rewritten only
               // when one was found.
               if (vcUrl.equals(url)) {
                  vcFound = true;
                  doc.getDocumentElement().removeChild(e);
                  break;
               }
            }

            // update persistence store only if vc is found
            if (vcFound) {
               //xml to text
               String newVcDirectoryXml = XMLUtil.xmlToString(doc);

               saveVcDirectory(newVcDirectoryXml);
            }

         } catch (Exception ex) {
            _logger.error("Error when registerting vCenter server", ex);
            throw ex;
         }
      }
   }


   /**
    * Updates all <ServerInfo> nodes in the VcDirectory.
    */
   private void updateServerInfoTypeTags() {
      synchronized (this) {
         try {
            String vcDirectoryXml = getVcDirectoryXml();

            // With no file there is nothing to rename. A failure below is only logged, so
            // construction still completes.
            if (StringUtil.isNullOrEmpty(vcDirectoryXml)) {
               return;
            }

            Document doc = XMLUtil.parseXml(vcDirectoryXml);

            NodeList nodes = doc.getElementsByTagName(
                  "com.vmware.vsphere.client.usersession.ServerInfo");

            if (nodes.getLength() == 0) {
               return;
            }

            // getElementsByTagName returns a live NodeList. Removing e shrinks it, so item(0) is
            // always the next old-tag entry, and the loop ends when none remain. The rewritten
            // entries use the new tag, so they never join this list, and they end up after any
            // entries that were already current.
            while (nodes.getLength() > 0) {
               Element e = (Element) nodes.item(0);
               String url = XMLUtil.getChildTagValue(e, SERVICE_URL);
               String guid = XMLUtil.getChildTagValue(e, SERVICE_GUID);
               String thumbprint = XMLUtil.getChildTagValue(e, THUMBPRINT);
               String apiVersion = XMLUtil.getChildTagValue(e, API_VERSION);

               Element newVc = createServerInfoElement(doc, url, guid,
                     thumbprint, apiVersion);
               doc.getDocumentElement().appendChild(newVc);

               doc.getDocumentElement().removeChild(e);
            }

            String newXml = XMLUtil.xmlToString(doc);
            saveVcDirectory(newXml);
         } catch (Exception ex) {
            _logger.error("Error when updating VcDirectory xml tags", ex);
         }
      }
   }

   /**
    * Removes localhost from the VcDirectory for NGC 5.1 L servers.
    * Detects the old vcdirectory by reading the version tag.
    */
   private synchronized void sanitizeVcDirectory() {
      try {
         String vcDirectoryXml = getVcDirectoryXml();

         if (StringUtil.isNullOrEmpty(vcDirectoryXml)) {
            return;
         }

         Document doc = XMLUtil.parseXml(vcDirectoryXml);

         Element docElement = doc.getDocumentElement();

         // get the version of the VcDirectory. If it does not exist or is
         // 5.0 then remove the localhost registration, otherwise there is
         // nothing to do.
         String directoryVersion = docElement.getAttribute(VC_DIRECTORY_VERSION);

         // The cleanup runs only when directoryVersion is missing or equals MN_VERSION ("5.0").
         // Any other value, including the "5.1" stamped below, returns here, so the cleanup
         // happens once per file.
         if (!StringUtil.isNullOrEmpty(directoryVersion) &&
               !directoryVersion.equals(MN_VERSION)) {
            return;
         }

         // if we are on linux then remove localhost from the directory if it is
         // present
         if (SystemUtils.IS_OS_LINUX) {
            NodeList serverNodes = doc.getElementsByTagName(SERVER_INFO_TYPE);

            // The index advances only when nothing is removed, because the live NodeList shifts
            // the next entry into the removed slot.
            for (int i = 0; i < serverNodes.getLength();) {
               Element e = (Element) serverNodes.item(i);
               String url = XMLUtil.getChildTagValue(e, SERVICE_URL);

               // The whole serviceUrl text is compared with "localhost", ignoring case. URLs that
               // only contain localhost as a host part are kept.
               if (url.equalsIgnoreCase("localhost")) {
                  doc.getDocumentElement().removeChild(e);
               } else {
                  i++;
               }
            }
         }

         // after localhost has been removed, set the directory version to
         // MN_NEXT_VERSION
         docElement.setAttribute(VC_DIRECTORY_VERSION, NGC_VERSION);

         String newXml = XMLUtil.xmlToString(doc);
         saveVcDirectory(newXml);
      } catch (Exception e) {
         _logger.error("Error when creating version information of VcDirectory", e);
      }
   }


   private void saveVcDirectory(String vcDirectoryXml) throws IOException {

      File file =
            new File(getVcDirectoryBaseDir(), _fileName);

      try {
         FileUtil.writeTextFile(file, vcDirectoryXml);
      } catch (IOException e) {
         _logger.error("Exception while saving vc directory" + e.toString());
         throw e;
      }

      // mark the vcdirectory dirty forcing a refresh when we parse it
      _dirty = true;
   }

   /**
    *
    * @return String that holds vc directory in xml format.
    */
   private String getVcDirectoryXml() {
      _logger.info("Reading VcDirectory file on the disk.");

      File dir = new File(getVcDirectoryBaseDir());
      // Reading also creates the base directory if it is absent.
      if (!dir.exists()) {
         _logger.info("VcDirectory directory not found. creating: " + dir.getAbsolutePath());
         dir.mkdirs();
      }

      File file =
            new File(dir, _fileName);

      // A missing file returns null. Callers treat that the same as an empty directory.
      if (!file.exists()) {
         _logger.info("VcDirectory file not found: " + file.getAbsolutePath());
         return null;
      }

      String xml;
      try {
         xml = FileUtil.readTextFile(file);
         return xml;
      } catch (Exception ex) {
         _logger.error("Error when reading vc directory", ex);
      }

      return null;
   }

   /**
    * Load list of vc's from a xml file on disk containing information of all
    * vc's
    */
   @SuppressWarnings("hiding")
   private synchronized List<ServerInfoEx> loadVcDirectory() {
      // The cache is used only when no save has happened since the last parse. A new list is
      // returned so callers cannot change _vcServers, but the ServerInfoEx objects are shared with
      // the cache.
      if (!_dirty && _vcServers != null) {
         // Return the cached vc's from memory
         // A deep copy is not necessary here an shallow copy should be fine
         _logger.debug("Returning VcDirectory from the cache.");
         List<ServerInfoEx> cachedVcs = new ArrayList<ServerInfoEx>(_vcServers);
         return cachedVcs;
      }

      String vcDirectoryXml = getVcDirectoryXml();
      // A missing, unreadable or empty file yields an empty list that is not cached. _dirty is
      // left as it is, so the next call reads the disk again.
      if (StringUtil.isNullOrEmpty(vcDirectoryXml)) {
         _logger.info("No data in VcDirectory file.");
         return Collections.emptyList();
      }

      List<ServerInfoEx> vcServers = new ArrayList<ServerInfoEx>();
      NodeList nodes = null;
      try {
         Document doc = XMLUtil.parseXml(vcDirectoryXml);
         if (doc == null) {
            _logger.info("VC directory was null");
            return Collections.emptyList();
         }

         nodes = doc.getElementsByTagName(SERVER_INFO_TYPE);
      } catch (Exception e) {
         _logger.error("Error when reading vc directory file", e);
      }

      // A parse failure leaves nodes null. The empty result is not cached.
      if (nodes == null) {
         _logger.debug("No VC node found in the VcDirectory file.");
         return Collections.emptyList();
      }

      // A node that throws is logged and skipped, so one bad entry does not drop the others.
      for (int i = 0; i < nodes.getLength(); i++) {
         try {
            Element node = (Element) nodes.item(i);

            ServerInfoEx sInfo = processVcNode(node);
            if (sInfo != null) {
               vcServers.add(sInfo);
               _logger.debug("Processed vc " + sInfo.serviceUrl);
            }
         } catch (Exception e) {
            _logger.error("Error when parsing vc node", e);
         }
      }

      // Only a completed parse replaces the cache and clears _dirty.
      _vcServers = vcServers;
      _dirty = false;
      return vcServers;
   }

   private ServerInfoEx processVcNode(Element node) {
      ServerInfoEx sInfo = null;

      if (node == null) {
         return sInfo;
      }

      // Get the service URL
      Element serviceUrlNode = XMLUtil.getChildTag(node, SERVICE_URL);
      // Entries without a serviceUrl element or value are skipped. They never appear in the
      // directory list.
      if (serviceUrlNode == null) {
         return sInfo;
      }

      String url = XMLUtil.getTagValue(serviceUrlNode);
      if (url == null) {
         return sInfo;
      }

      sInfo = new ServerInfoEx();
      sInfo.serviceUrl = url;

      // Read the service guid
      Element serviceGuidNode = XMLUtil.getChildTag(node, SERVICE_GUID);
      if (serviceGuidNode != null) {
         String serviceGuid = XMLUtil.getTagValue(serviceGuidNode);
         if (!StringUtil.isNullOrEmpty(serviceGuid)) {
            sInfo.serviceGuid = serviceGuid;
         }
      }

      // Get the thumbprint
      Element thumbprintNode = XMLUtil.getChildTag(node, THUMBPRINT);
      if (thumbprintNode != null) {
         String thumbprint = XMLUtil.getTagValue(thumbprintNode);
         if (!StringUtil.isNullOrEmpty(thumbprint)) {
            sInfo.thumbprint = thumbprint;
         }
      }

      Element apiVersionNode = XMLUtil.getChildTag(node, API_VERSION);
      if (apiVersionNode != null) {
         String apiVersion = XMLUtil.getTagValue(apiVersionNode);
         // vmodlVersion is set only for apiVersion "5.0". Any other value leaves it as the new
         // ServerInfoEx has it.
         if (!StringUtil.isNullOrEmpty(apiVersion) &&
               apiVersion.equals(MN_API_VERSION)) {
            sInfo.vmodlVersion = version7.class;
         }
      }

      return sInfo;
   }

   private String getVcDirectoryBaseDir() {

      String path = VC_DIRECTORY_FOLDER;

      String baseDir = System.getProperty(PERSISTENCE_STORE_BASEDIR);

      // Without the system property the path is relative to the working directory ("SerenityDB").
      // With PS_BASEDIR=/data it becomes "/data" + separator + "SerenityDB".
      if (baseDir != null) {
         path = String.format("%s%s%s", baseDir, File.separator,
               VC_DIRECTORY_FOLDER);
      }

      return path;
   }
}

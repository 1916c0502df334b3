/*
 * Builds a vCenter extension description from an XML descriptor on the classpath and registers it,
 * or updates it if its key already exists. registerExtension finds the descriptor by file-name
 * suffix and parses it with dom4j. It copies key, description, version, managed entity info,
 * servers, tasks and events into an Extension, then adds message bundles that readLocalization
 * loads from locale folders beside the descriptor. It then asks the server's ExtensionManager for
 * the key and, in the callback, calls register or update with the caller's future. Parse, I/O and
 * lookup failures complete the returned future, but a malformed server or event element throws
 * directly to the caller.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vim.binding.impl.vim.DescriptionImpl;
import com.vmware.vim.binding.impl.vim.ExtensionImpl;
import com.vmware.vim.binding.impl.vim.ExtensionImpl.EventTypeInfoImpl;
import com.vmware.vim.binding.impl.vim.ExtensionImpl.ResourceInfoImpl;
import com.vmware.vim.binding.impl.vim.ExtensionImpl.ServerInfoImpl;
import com.vmware.vim.binding.impl.vim.ExtensionImpl.TaskTypeInfoImpl;
import com.vmware.vim.binding.impl.vim.KeyValueImpl;
import com.vmware.vim.binding.impl.vim.ext.ManagedEntityInfoImpl;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.Extension.EventTypeInfo;
import com.vmware.vim.binding.vim.Extension.ResourceInfo;
import com.vmware.vim.binding.vim.Extension.ServerInfo;
import com.vmware.vim.binding.vim.Extension.TaskTypeInfo;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.ext.ManagedEntityInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.xml.sax.SAXException;

public class VcExtensionManagerImpl implements VcExtensionManager 
{
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   
   @Autowired
   private ListenableFutureFactory listenableFutureFactory;

   private final Logger logger = LoggerHelper.getLogger(VcExtensionManagerImpl.class.getName());

   /**
    * readLocalization tries every locale with every module, so 7 × 5 = 35 candidate bundle paths,
    * and silently skips the ones that are absent.
    */
   private static final String [] locales = {"en", "de", "fr", "ja", "ko", "zh_CN", "zh_TW"};
   private static final String [] modules = {"event", "extension", "task", "alarm", "auth"};

   @Override
   public Future<Void> registerExtension(String extensionPath) 
   {
      logger.debug("VC extension registration on path: {0}", extensionPath);
      
      // The one future handed back to the caller. It is completed either here with an exception,
      // or by the server call that it is passed to in the lookup callback.
      final BlockingFuture<Void> resultFuture = new BlockingFuture<Void>();
      final File extensionFile = new File(extensionPath);
      final Resource extensionResource;
      
      final Element rootElement;
      
      InputStream inputStream = null;
      
      try 
      {
         try 
         {
            ResourcePatternResolver resolver = 
               new PathMatchingResourcePatternResolver(getClass().getClassLoader());
            
            String filePath = String.format("classpath*:/**/*%s", extensionFile);
            Resource[] resources = resolver.getResources(filePath);
            if(resources == null || resources.length == 0)
            {
               // AssertionError is not in the catch list below, so a missing descriptor is thrown
               // to the caller instead of completing resultFuture.
               throw new AssertionError("Could not locate resource extension file " + extensionFile);
            }
            
            // Java asserts run only when assertions are enabled; otherwise, with several matches,
            // the first resource is used without notice.
            assert (resources.length == 1) : String.format("Multiple extension files found %s", extensionFile);
            
            // Kept so readLocalization can resolve locale bundles relative to the descriptor's
            // location.
            extensionResource = resources[0];

            inputStream = resources[0].getInputStream();

            SAXReader reader = new SAXReader();
            // do not resolve external entities while parsing the descriptor
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(inputStream);

            rootElement = document.getRootElement();
         } 
         finally 
         {
            // The parsed tree in rootElement no longer needs the stream; an IOException from close
            // is caught below like a read failure.
            if (inputStream != null) 
            {
               inputStream.close();
            }
         }
      } 
      catch (DocumentException | IOException | SAXException e) 
      {
         resultFuture.setException(e);
         return resultFuture;
      }

      /*
       * Extract data from 'extension-descriptor' xml and put it in the Extension VC object
       */
      Element base = rootElement.element("extension");
      String extensionKey = getText(base, "name");
      final Extension extension = new ExtensionImpl();
      extension.setKey(extensionKey);

      Description description = new DescriptionImpl();
      description.setLabel(getText(base, "description"));
      description.setSummary(getText(base, "description"));

      extension.setDescription(description);
      extension.setVersion(getText(base, "version"));
      extension.setLastHeartbeatTime(Calendar.getInstance());
      
      // Managed entity info is optional; when present it becomes a one-element array, and a
      // missing type or description leaves that field unset.
      Node managedEntityInfoNode = base.selectSingleNode("managedEntityInfo");
      if (managedEntityInfoNode != null) {
         Node entityTypeNode = managedEntityInfoNode.selectSingleNode("type");
         Node descriptionNode = managedEntityInfoNode.selectSingleNode("description");
         
         ManagedEntityInfo managedEntityInfo = new ManagedEntityInfoImpl();
         if (entityTypeNode != null) {
            managedEntityInfo.setType(entityTypeNode.getText());
         }
         if (descriptionNode != null) {
            managedEntityInfo.setDescription(descriptionNode.getText());
         }
         extension.setManagedEntityInfo(new ManagedEntityInfo[] {managedEntityInfo});
      }

      Collection<ServerInfo> serverInfos = new ArrayList<Extension.ServerInfo>();

      List<Node> serverInfoNodes = base.selectNodes("servers/server");

      // Each server element needs all five children, or a RuntimeException escapes
      // registerExtension before any server call. The admin email becomes a one-element array, and
      // the description gets an empty summary.
      for (Node serverInfoNode : serverInfoNodes) 
      {
         final ServerInfoImpl ei = new ServerInfoImpl();

         Node adminEmailNode = serverInfoNode.selectSingleNode("adminEmail");

         if (adminEmailNode == null) {
            throw new RuntimeException("missing adminEmail in server element");
         }

         ei.setAdminEmail(new String[] { adminEmailNode.getText() });

         Node companyNode = serverInfoNode.selectSingleNode("company");

         if (companyNode == null) {
            throw new RuntimeException("missing company in server element");
         }

         ei.setCompany(companyNode.getText());

         Node descriptionNode = serverInfoNode.selectSingleNode("description");

         if (descriptionNode == null) {
            throw new RuntimeException("missing description in server element");
         }

         ei.setDescription(new DescriptionImpl(descriptionNode.getText(), ""));

         Node typeNode = serverInfoNode.selectSingleNode("type");

         if (typeNode == null) {
            throw new RuntimeException("missing type in server element");
         }

         ei.setType(typeNode.getText());

         Node urlNode = serverInfoNode.selectSingleNode("url");

         if (urlNode == null) {
            throw new RuntimeException("missing url in server element");
         }

         ei.setUrl(urlNode.getText());

         serverInfos.add(ei);
      }

      extension.setServer(serverInfos.toArray(new ServerInfo[0]));

      /*
       * must include all task identifiers from the descriptor
       */
      Collection<TaskTypeInfo> tasks = new ArrayList<Extension.TaskTypeInfo>();

      // Only the id attribute of each tasks/task element is used; a task element without an id
      // contributes nothing.
      for (String taskId : getTexts(base, "tasks/task/@id")) 
      {
         final TaskTypeInfo tt = new TaskTypeInfoImpl();
         tt.setTaskID(taskId);
         tasks.add(tt);
      }

      extension.setTaskList(tasks.toArray(new TaskTypeInfo[0]));

      /*
       * must include all event identifiers from the descriptor
       */
      Collection<EventTypeInfo> events = new ArrayList<Extension.EventTypeInfo>();

      List<Node> eventNodes = base.selectNodes("events/event");

      for (Node eventNode : eventNodes) 
      {
         // Both the id attribute and the EventType child are required: if either is absent,
         // getText or asXML runs on null and registerExtension throws a NullPointerException.
         final Node idNode = eventNode.selectSingleNode("@id");
         final String eventId = idNode.getText();

         final Node eventTypeId = eventNode.selectSingleNode("EventType");
         // asXML serializes the whole EventType element, including its own tags, and that markup
         // becomes the event type string.
         final String eventType = eventTypeId.asXML();

         final EventTypeInfo eventTypeInfo = new EventTypeInfoImpl(eventId, eventType);

         events.add(eventTypeInfo);
      }

      extension.setEventList(events.toArray(new EventTypeInfo[0]));
      extension.setShownInSolutionManager(false);

      /*
       * must include localizations
       */
      Collection<ResourceInfo> localization;
      try 
      {
         // readLocalization skips unreadable bundles itself, so only an IOException from closing a
         // stream reaches this catch.
         localization = readLocalization(extensionResource);
      } 
      catch (IOException e) 
      {
         resultFuture.setException(e);
         return resultFuture;
      }
      
      extension.setResourceList(localization.toArray(new ResourceInfo[0]));

      final VcVimHandle vimHandle = vcVimHandleFactory.borrow();
      final Client client = vimHandle.getSvc().getClient();
      final ServiceInstanceContent sic = vimHandle.getSvc().getServiceInstanceContent();
      final ManagedObjectReference extensionManagerRef = sic.getExtensionManager();
      // The stub targets the ExtensionManager whose reference the borrowed handle's service
      // instance content supplies; all later server calls go through it.
      final ExtensionManager extensionManager = client.createStub(ExtensionManager.class, extensionManagerRef);

      final BlockingFuture<Extension> future = new BlockingFuture<Extension>();
      // Asynchronous lookup by key; the client fills the BlockingFuture, and the factory adapts it
      // so a callback can be attached.
      extensionManager.findExtension(extensionKey, future);

      final ListenableFuture<Extension> listenableFuture = listenableFutureFactory.toListenableFuture(future);

      Futures.addCallback(listenableFuture, new FutureCallback<Extension>() 
      {
         @Override
         public void onSuccess(Extension result) 
         {
            try 
            {
               // A null lookup result means no extension with this key exists yet, so it is
               // registered; otherwise the same object is sent as an update.
               if (result == null) 
               {
                  // resultFuture is passed as the completion target, so the caller's future
                  // finishes when this server call does.
                  extensionManager.registerExtension(extension, resultFuture);
               } 
               else 
               {
                  extensionManager.updateExtension(extension, resultFuture);
               }

               // The message is logged as soon as the call is issued, before resultFuture
               // completes, so it does not confirm that the server accepted it.
               if(logger.isTraceEnabled())
               {
                  logger.trace("Extension registered: {0}", extension);
               }
               else
               {
                  logger.debug("Extension registered: {0}", extension.getKey());
               }
               
            } 
            catch (Exception e) 
            {
               // Routes an exception thrown while issuing the call to the same path as a failed
               // lookup, so resultFuture is completed either way.
               onFailure(e);
            }
         }

         public void onFailure(Throwable t) 
         {
            logger.debug("Failed to register extension: {0}", extension);
            resultFuture.setException((Exception) t);
         }
      }, com.google.common.util.concurrent.MoreExecutors.directExecutor());

      return resultFuture;
   }

   /**
    * Reads available localization data for the extension being registered
    */
   private Collection<ResourceInfo> readLocalization(Resource extensionFile) throws IOException 
   {
      final Collection<ResourceInfo> result = new ArrayList<>();
      
      for (String locale : locales)
      {
         for (String module : modules) 
         {
            Properties properties = new Properties();
            InputStream inputStream = null;
            try 
            {
               // Spring resolves the path against the descriptor's folder, so a descriptor in
               // ".../ext/" yields ".../ext/locale/de/task.vmsg".
               Resource resource = extensionFile.createRelative(String.format("locale/%s/%s.vmsg", locale, module));

               inputStream = resource.getInputStream();
               // Decodes the bundle as UTF-8. Properties.load with a raw stream would use
               // ISO-8859-1 instead.
               InputStreamReader reader = new InputStreamReader(inputStream, "UTF8");
               properties.load(reader);
            } 
            catch (IOException ignored) 
            {
               // A missing or unreadable bundle is skipped. The finally block still closes any
               // opened stream before the loop moves to the next module.
               continue;
            } 
            finally 
            {
               if (inputStream != null) 
               {
                  inputStream.close();
               }
            }

            Collection<KeyValue> keyValues = new ArrayList<KeyValue>();
            for (Map.Entry<Object, Object> entry : properties.entrySet()) 
            {
               String key = (String) entry.getKey();
               String value = (String) entry.getValue();
               
               // "signature" entries are left out of the data sent to the server.
               if (key.equals("signature")) 
               {
                  continue;
               }
               
               // One leading and one trailing quote are stripped separately; "\"Hello\"" becomes
               // Hello. A lone "\"" becomes empty after the first strip, so the second check does
               // nothing.
               if (value.startsWith("\"")) 
               {
                  value = value.substring(1);
               }
               
               if (value.endsWith("\"")) 
               {
                  value = value.substring(0, value.length() - 1);
               }
               
               keyValues.add(keyValue(key, value));
            }
            
            // Only bundles with at least one entry left after filtering produce a ResourceInfo, so
            // an empty bundle adds nothing.
            if (!keyValues.isEmpty()) 
            {
               ResourceInfo ri = new ResourceInfoImpl();
               ri.setLocale(locale);
               ri.setModule(module);
               ri.setData(keyValues.toArray(new KeyValue[0]));
               result.add(ri);
            }
         }
      }
      return result;
   }

   /**
    * Returns the text of every node the XPath matches, in document order, or an empty collection
    * when nothing matches.
    */
   private Collection<String> getTexts(Element base, String path) 
   {
      final Collection<String> result = new ArrayList<>();
      
      final List<Node> nodes = base.selectNodes(path);
      
      for (Node node : nodes) 
      {
         result.add(node.getText());
      }
      
      return result;
   }

   /**
    * Returns null instead of throwing when the path matches nothing, so optional descriptor fields
    * simply stay unset.
    */
   private String getText(Element element, String path) 
   {
      final Node node = element.selectSingleNode(path);

      if (node == null) 
      {
         return null;
      }

      return node.getText();
   }

   private KeyValue keyValue(String key, String value) 
   {
      return new KeyValueImpl(key, value);
   }
}

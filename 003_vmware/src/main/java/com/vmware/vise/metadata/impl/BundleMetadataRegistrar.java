package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.ResourceUtilMessageLocalizer;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.util.i18n.MessageLocalizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used to register metadata from a bundle. The caller must supply the
 * name of a file containing the metadata.
 */
public class BundleMetadataRegistrar {

   private static final Log _logger = LogFactory.getLog(
                                       BundleMetadataRegistrar.class);

   /**
    * This stays null until the registry's init() sets it. Every registrar built from a file with
    * type or property data dereferences it.
    */
   public static MetadataServiceRegistryInternal metadataRegistry;

   /**
    * The holder class is initialized only on the first read of INSTANCE. The context is therefore
    * built lazily and once, and JVM class-initialization locking makes concurrent first use wait
    * for it.
    */
   private static class JAXBContextHolder {
      public static final JAXBContext INSTANCE;
      static {
         try {
            INSTANCE = JAXBContext.newInstance(BundleMetadata.class);
         } catch (JAXBException e) {
            // After a failure here, this access throws and the holder class stays unusable. Any
            // later access throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
         }
      }
   }

   private final String _resourceInfoFilename;
   private final String _resourceInfoMessagesFilename;

   /**
    * Constructs a {@link BundleMetadataRegistrar} object for a file with no
    * messages supplier. Will use the current thread to supply a classloader to
    * load the resources.
    * 
    * @param resourceInfoFilename  a filename to be used in a classloader to load
    *                              the metadata file.
    */
   public BundleMetadataRegistrar(String resourceInfoFilename) {
      this(resourceInfoFilename, (String) null);
   }

   /**
    * Constructs a {@link BundleMetadataRegistrar} object for a file and a
    * messages supplier. Will use the current thread to supply a classloader to
    * load the resources.
    *
    * @param resourceInfoFilename          a filename to be used in a classloader
    *                                      to load the metadata file.
    * @param resourceInfoMessagesFilename  a filename to be used as a resource
    *                                      resource containing internationalized
    *                                      text for the metadata. The format is
    *                                      one of the ones supported by
    *                                      {@link ResourceBundle}.
    */
   public BundleMetadataRegistrar(String resourceInfoFilename,
                                  String resourceInfoMessagesFilename) {
      this(resourceInfoFilename, resourceInfoMessagesFilename, null);
   }

   /**
    * Constructs a {@link BundleMetadataRegistrar} object for a file, a
    * messages supplier and a classloader to use in order to fetch the
    * resources, if a specific one is needed.
    *
    * @param resourceInfoFilename          a filename to be used in a classloader
    *                                      to load the metadata file.
    * @param resourceInfoMessagesFilename  a filename to be used as a resource
    *                                      resource containing internationalized
    *                                      text for the metadata. The format is
    *                                      one of the ones supported by
    *                                      {@link ResourceBundle}.
    * @param classLoader                   a specific classloader to be used for
    *                                      resource loading. If null, will use
    *                                      the current thread to extract a
    *                                      classloader from.
    */
   public BundleMetadataRegistrar(String resourceInfoFilename,
                                  String resourceInfoMessagesFilename,
                                  ClassLoader classLoader) {
      _resourceInfoFilename = resourceInfoFilename;
      _resourceInfoMessagesFilename = resourceInfoMessagesFilename;
      // Registration runs inside the constructor, so creating the object is what publishes the
      // metadata. The registry's init() must already have set metadataRegistry.
      registerMetadata(classLoader);
   }

   /**
    * Loads the bundle metadata and registers its type and property metadata.
    *
    * @param classLoader
    *           the classloader used to load the resources, or null to use the
    *           current thread's context classloader.
    */
   private void registerMetadata(ClassLoader classLoader) {
      // A null loader means the context loader of the thread running the constructor. It is used
      // for both the metadata file and the messages file.
      if (classLoader == null) {
         classLoader = Thread.currentThread().getContextClassLoader();
      }

      BundleMetadata bundleMetadata = getBundleMetadata(classLoader);
      if (bundleMetadata == null) {
         // Nothing to register
         return;
      }
      _logger.info("Metadata Service is registering the metadata found in file '"
               + _resourceInfoFilename + "'");

      //Wrap the ResourceBundle into a MessageLocalizer
      MessageLocalizer msgLoc = new ResourceUtilMessageLocalizer(classLoader,
                                                      _resourceInfoMessagesFilename);
      /*
       * We first set the default value of the TypeDescriptor's tag
       * 'userSearchable' and only then register the type metadata.
       */
      if (bundleMetadata.typeInfo != null) {
         // The registry keeps the descriptor objects it is given, so the tag has to be set before
         // registration, not after.
         processTypeInfo(bundleMetadata.typeInfo);
         metadataRegistry.registerTypeMetadata(bundleMetadata.typeInfo, msgLoc);
      }
      if (bundleMetadata.propertyInfo != null) {
         metadataRegistry.registerPropertyMetadata(bundleMetadata.propertyInfo,
                  msgLoc);
      }
   }

   /**
    * Loops over each entry in the supplied array and sets the value
    * {@code "false"} for the key {@code "userSearchable"} in the tags property
    * of the {@link TypeDescriptor}.
    * 
    * @param typeDescsEx
    *           the {@link TypeDescriptorEx} value to be processed.
    */
   private void processTypeInfo(TypeDescriptorEx[] typeDescsEx) {
      for (TypeDescriptorEx tdx : typeDescsEx) {
         TypeDescriptor type = tdx.getTypeDescriptor();
         if (type.tags == null) {
            type.tags = new HashMap<String, String>();
         }
         // This overwrites any value the metadata file gave for the tag, so every loaded type ends
         // up with "false".
         type.tags.put("userSearchable", "false");
      }
   }

   /**
    * Unmarshals the bundle metadata from the metadata file.
    *
    * @param resourceClassLoader
    *           the classloader used to open the metadata file.
    */
   private BundleMetadata getBundleMetadata(ClassLoader resourceClassLoader) {
      BundleMetadata metadata = new BundleMetadata();
      // Try-with-resources closes the stream whether unmarshalling succeeds or fails.
      try (InputStream metadataStream = resourceClassLoader.getResourceAsStream(_resourceInfoFilename)) {
         if (metadataStream == null) {
            _logger.error("Metadata file not found: " + _resourceInfoFilename);
            return null;
         }
         if (_logger.isDebugEnabled()) {
            _logger.debug("Found metadata stream for: " + _resourceInfoFilename);
         }
         JAXBContext jaxbContext = JAXBContextHolder.INSTANCE;
         // The shared context may be used from several threads, but an Unmarshaller may not, so
         // each load makes a new one.
         Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
         metadata = (BundleMetadata) unmarshaller.unmarshal(metadataStream);
      } catch (JAXBException e) {
         // Errors are logged, not thrown. The caller then gets the BundleMetadata created above in
         // place of the file's content.
         _logger.error("Error while reading the resource metadata.", e);
      } catch (IOException ioe) {
         _logger.error("Error while opening resource input stream.", ioe);
      }
      return metadata;
   }

}

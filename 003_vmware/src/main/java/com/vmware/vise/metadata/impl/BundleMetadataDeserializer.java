package com.vmware.vise.metadata.impl;

/**
 * The log category of the metadata registry; bundle metadata itself is read by
 * {@link BundleMetadataRegistrar}.
 */
final class BundleMetadataDeserializer {
   private BundleMetadataDeserializer() {
   }
}

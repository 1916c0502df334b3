/*
 * A Spring Flex remoting exporter whose destination lifecycle steps run only while
 * MixedModeUtil.isPluginEnabled reports the fallback enabled. The switch is read again on every
 * call rather than once at construction. When it is off, no destination is created, the channel
 * list is emptied and the adapter, initialize and destroy steps are skipped.
 */
package com.vmware.vsphere.client.fallback;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import flex.messaging.Destination;
import flex.messaging.MessageBroker;

import org.springframework.flex.remoting.RemotingDestinationExporter;

public class RemotingDestinationExporterDecorator extends RemotingDestinationExporter {

   /**
    * Configuration service that exposes methods to access config.properties
    * The same service is used to access the kill switch which prevents the
    * fallback mechanism.
    */
   private final ConfigurationService _configService;

   public RemotingDestinationExporterDecorator(ConfigurationService configService) {
      if(configService == null) {
         throw new IllegalArgumentException("Invalid argument: ConfigurationService was null.");
      }
      _configService = configService;
   }

   @Override
   protected Destination createDestination(String destinationId, MessageBroker broker) {
      if(MixedModeUtil.isPluginEnabled(_configService)) {
         return super.createDestination(destinationId, broker);
      }
      else {
         // No destination is created while the fallback is disabled, so the exporter registers
         // nothing with the broker.
         return null;
      }
   }

   @Override
   protected void configureAdapter(Destination destination) {
      if(MixedModeUtil.isPluginEnabled(_configService)) {
         super.configureAdapter(destination);
      }
   }

   @Override
   public void setChannels(String[] channels) {
      if(MixedModeUtil.isPluginEnabled(_configService)) {
         super.setChannels(channels);
      }
      else {
         // An empty array rather than the supplied list, so no channels are configured while
         // disabled.
         super.setChannels(new String[0]);
      }
   }

   @Override
   protected void initializeDestination(Destination destination) {
      if(MixedModeUtil.isPluginEnabled(_configService)) {
         super.initializeDestination(destination);
      }
   }

   @Override
   protected void destroyDestination(String destinationId, MessageBroker broker) {
      // The switch is checked here independently of whatever it returned when the destination was
      // created.
      if(MixedModeUtil.isPluginEnabled(_configService)) {
         super.destroyDestination(destinationId, broker);
      }
   }

}

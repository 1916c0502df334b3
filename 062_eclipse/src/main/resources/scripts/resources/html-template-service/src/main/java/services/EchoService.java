package @packageName@.services;

/**
 * A service of plug-in @pluginName@ that its HTML view calls.
 */
public interface EchoService {

   String echo(String message);
}

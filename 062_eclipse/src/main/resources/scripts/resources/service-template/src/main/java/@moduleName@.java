@packageLine@

/**
 * The service of bundle @pluginName@.
 */
public interface @moduleName@ {

   String echo(String message);
}

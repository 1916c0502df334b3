package {
@viewImport@

/**
 * Names the classes that the module's extensions refer to by name only, so that the compiler
 * links them into the module.
 */
public class ModuleClasses {
   @viewReference@
}
}

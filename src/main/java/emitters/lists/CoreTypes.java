package emitters.lists;

/**
 * The core objects that the generators write by hand rather than enumerate.
 */
public class CoreTypes {
   /**
    * Looked up by ObjectSet, which skips any name the model lacks.
    */
   public static final String[] list = {
      "vmodl.Any",
      "vmodl.Binary",
      "vmodl.DateTime",
      "vmodl.MethodName",
      "vmodl.PropertyPath",
      "vmodl.TypeName",
      "vmodl.URI",
   };
}

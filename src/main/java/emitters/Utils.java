/*
 * Qualified names of the core vmodl types, kept in one place so generators and lookups such as
 * ObjectRegistry.getObject use the same spelling.
 */
package emitters;

/**
 * Qualified names of the core objects.
 */
public class Utils {
   public static final String AnyClassName = "vmodl.Any";
   public static final String ManagedObjectReferenceClassName = "vmodl.ManagedObjectReference";
   public static final String MethodFaultClassName = "vmodl.MethodFault";
   public static final String RuntimeFaultClassName = "vmodl.RuntimeFault";
   public static final String DataObjectClassName = "vmodl.DataObject";
   public static final String DynamicDataClassName = "vmodl.DynamicData";
   public static final String ManagedObjectNotFoundClassName = "vmodl.fault.ManagedObjectNotFound";
}

/*
 * A property of a managed object that can also carry a custom name. The name stays null until
 * setCustomName is called, as operation-id naming does.
 */
package emitters.model;

public class ManagedProperty extends Property {

   public ManagedProperty(String name, VmodlDecl decl, Version version, boolean internal) {
      super(name, decl, version, internal);
   }

   public String getCustomName() { return _customName; }

   public void setCustomName(String customName) { _customName = customName; }

   private String _customName;
}

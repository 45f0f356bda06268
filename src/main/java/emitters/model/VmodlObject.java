/*
 * Models one declared type as a tree node that reads its name, package, WSDL name and flags from a
 * RawObject and keeps the links between types. The constructor adds the object to its container's
 * nested list, and setBaseObject adds it to its base's descendant set, so both links are kept on
 * both ends. Dotted names are built by walking up the container chain. Objects sort by their
 * package-qualified dotted name. Version, base object and custom name start null until their
 * setters run.
 */
package emitters.model;

import emitters.model.raw.RawObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A declared type of the model; nested in its container, or top-level when that is null.
 */
public abstract class VmodlObject implements VmodlApi, Comparable<VmodlObject> {

   public enum Kind {
      DataObject,
      ManagedObject,
      Enum,
   }

   /**
    * Registering in the container happens while a subclass constructor is still running, so the
    * container's nested list is in construction order and may hold a partly built object.
    */
   protected VmodlObject(RawObject raw, VmodlObject container) {
      _raw = raw;
      _container = container;
      if (container != null) {
         container._nestedList.add(this);
      }
   }

   public abstract Kind getKind();

   @Override
   public String getName() { return _raw.getName(); }

   /**
    * Returns the same value as getName; getFullClassName joins these values along the container
    * chain.
    */
   public String getClassName() { return _raw.getName(); }

   public String getPackage() { return _raw.getPackage(); }

   public String getWsdlName() { return _raw.getWsdlName(); }

   @Override
   public boolean isInternal() { return _raw.isInternal(); }

   public boolean isFault() { return _raw.isFault(); }

   @Override
   public Version getVersion() { return _version; }

   public void setVersion(Version version) { _version = version; }

   public VmodlObject getContainer() { return _container; }

   /**
    * Recurses up the chain and returns this for a top-level object.
    */
   public VmodlObject getRootContainer() {
      return _container == null ? this : _container.getRootContainer();
   }

   /**
    * The container names and its own, dot-joined: "DatastoreBrowser.FileInfo".
    */
   public String getFullClassName() {
      return _container == null ? getClassName() : _container.getFullClassName() + "." + getClassName();
   }

   /**
    * For package "vim" and full name "DatastoreBrowser.FileInfo" this gives
    * "vim.DatastoreBrowser.FileInfo"; an empty package gives "DatastoreBrowser.FileInfo" with no
    * leading dot.
    */
   public String getQualifiedVmodlType() {
      String packageName = getPackage();
      return packageName.isEmpty() ? getFullClassName() : packageName + "." + getFullClassName();
   }

   public String getCustomName() { return _customName; }

   public void setCustomName(String customName) { _customName = customName; }

   public List<VmodlObject> getNestedList() { return _nestedList; }

   /**
    * The properties the object itself declares, overriding ones included.
    */
   public List<Property> getPropertyListWithOverrides() { return _propertyList; }

   public void addProperty(Property property) { _propertyList.add(property); }

   public VmodlObject getBaseObject() { return _baseObject; }

   /**
    * The base must be non-null, because it is dereferenced to record this object among its
    * descendants.
    */
   public void setBaseObject(VmodlObject baseObject) {
      _baseObject = baseObject;
      baseObject._descendents.add(this);
   }

   /**
    * The direct subclasses.
    */
   public Set<VmodlObject> getDescendents() { return _descendents; }

   @Override
   public int compareTo(VmodlObject other) {
      // Compares the qualified names as strings, so "vim.Datastore" sorts before
      // "vim.Datastore.Info", and two objects with the same qualified name compare as 0.
      return getQualifiedVmodlType().compareTo(other.getQualifiedVmodlType());
   }

   private final RawObject _raw;
   private final VmodlObject _container;
   private final List<VmodlObject> _nestedList = new ArrayList<VmodlObject>();
   private final List<Property> _propertyList = new ArrayList<Property>();
   /**
    * A LinkedHashSet keeps the order in which subclasses were linked and ignores a repeated add of
    * the same object.
    */
   private final Set<VmodlObject> _descendents = new LinkedHashSet<VmodlObject>();
   private Version _version;
   private VmodlObject _baseObject;
   private String _customName;
}

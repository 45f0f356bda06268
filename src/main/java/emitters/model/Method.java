/*
 * One managed-object method: name, wire name, owner, version, internal and task flags, return
 * type, parameters and faults, all fixed at construction. Only the custom name can change later.
 * The parameter and fault lists are stored as given.
 */
package emitters.model;

import java.util.List;

/**
 * A method of a managed object.
 */
public class Method implements VmodlApi {

   public Method(String name, String wsdlName, ManagedObject container, Version version,
                 boolean internal, boolean task, VmodlDecl returnDecl,
                 List<Parameter> parameterList, List<DataObject> faultList) {
      _name = name;
      _wsdlName = wsdlName;
      _container = container;
      _version = version;
      _internal = internal;
      _task = task;
      _returnDecl = returnDecl;
      // The lists are held by reference, so changes to the caller's lists show up here.
      _parameterList = parameterList;
      _faultList = faultList;
   }

   @Override
   public String getName() { return _name; }

   public String getWsdlName() { return _wsdlName; }

   @Override
   public Version getVersion() { return _version; }

   @Override
   public boolean isInternal() { return _internal; }

   public List<Parameter> getParameterList() { return _parameterList; }

   public boolean isTask() { return _task; }

   /**
    * What the method, or its task, produces.
    */
   public VmodlDecl getReturnDecl() { return _returnDecl; }

   public List<DataObject> getFaultList() { return _faultList; }

   public ManagedObject getContainer() { return _container; }

   /**
    * Null until setCustomName is called.
    */
   public String getCustomName() { return _customName; }

   public void setCustomName(String customName) { _customName = customName; }

   /**
    * What a task method returns on the wire: a reference to its task.
    */
   public static VmodlDecl taskReturnDecl() {
      // A new instance on each call, with no object attached, so a caller can set flags on it
      // without affecting other callers.
      return new VmodlDecl(VmodlDecl.TypeId.MANAGED);
   }

   private final String _name;
   private final String _wsdlName;
   private final ManagedObject _container;
   private final Version _version;
   private final boolean _internal;
   private final boolean _task;
   private final VmodlDecl _returnDecl;
   private final List<Parameter> _parameterList;
   private final List<DataObject> _faultList;
   private String _customName;
}

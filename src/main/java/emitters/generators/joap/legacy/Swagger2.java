/*
 * Generates a Swagger 2.0 YAML description, written to joap.yaml in the given folder, from the
 * object registry. The constructor picks the LTS, non-internal managed objects, data objects and
 * enums, leaving out those in CoreObjects. emitObjects then writes a POST path for each method and
 * a GET path for each released property of every managed object. After that it writes the
 * definitions: core schemas, parameter schemas, data objects and enums. The paths must come first,
 * because each method with parameters adds a MethodParameters entry to _customObjects, and the
 * definitions section reads that set.
 */
package emitters.generators.joap.legacy;

import emitters.ObjectRegistry;
import emitters.Utils;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.generators.joap.ObjectsEnumerator;
import emitters.lists.CoreObjects;
import emitters.model.DataObject;
import emitters.model.Field;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlApi;
import emitters.model.VmodlDecl;
import emitters.model.VmodlDecl.TypeId;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Swagger2 extends VmodlEmitter {
   public Swagger2(Map<String, String> options, String folder) {
      super();

      _folder = folder;

      // Looks up the registry objects that emitted schemas refer to: the root of all data schemas,
      // the schema that stands for any managed reference, and the one schema used for every fault
      // response.
      _Any = ObjectRegistry.getObject(Utils.AnyClassName);
      _MoRef = ObjectRegistry.getObject(Utils.ManagedObjectReferenceClassName);
      _MethodFault = ObjectRegistry.getObject(Utils.MethodFaultClassName);

      ObjectsEnumerator enumerator = enumerateObjects();
      _managedObjects = enumerator.getManagedObjects();
      _dataObjects = enumerator.getDataObjects();
      _enums = enumerator.getEnums();
      // The set holds parameter schemas that emitMethods adds later. CustomObject does not
      // override equals, so entries are compared by identity, and each method with parameters adds
      // its own entry.
      _customObjects = new HashSet<>(4 * _managedObjects.length);

      setIndentSpaces("  ");
   }

   // Overrides ---------------------------------------------------------------

   ObjectsEnumerator enumerateObjects() {
      // Lets an object through only if it is from an LTS version, is not internal, and is not in
      // the CoreObjects list.
      class EnumeratorFilter implements ObjectsEnumerator.Filter {
         @Override public boolean shouldEmit(VmodlObject object) {
            return Swagger2.shouldEmit(object) && !_coreObjects.contains(object);
         }

         private final CoreObjects _coreObjects = new CoreObjects();
      }

      return new ObjectsEnumerator(ObjectRegistry.getAllObjects(), new EnumeratorFilter());
   }

   @Override
   public void emitObjects(List<VmodlObject> objects) {
      // Open file and emit header.
      beginFile(_folder + "/joap.yaml");
      // The version written into the header is the LTS ancestor of the target version, not the
      // target version itself.
      emitHeader("vSphere APIs", getTargetVersion().getWireId());

      // Emit operations for managed objects.
      emitLine("paths:", INDENT);

      // Each managed object writes its method paths first and then its property getter paths, in
      // the order the enumerator returns the objects.
      for (ManagedObject managedObject : _managedObjects) {
         emitMethods(managedObject);
         emitManagedPropertyGetters(managedObject);
      }

      // Emit definitions.
      unindent();
      emitLine("definitions:", INDENT);
      emitCoreObjects();
      emitCustomObjects();
      emitDataObjects();
      emitEnums();

      endFile();
   }

   private Version getTargetVersion() {
      // Climbs from the target version through direct parents that share its wire namespace, until
      // it reaches a version whose kind is LTS. Only parents in the same namespace are followed,
      // so the result stays in that namespace.
      Version version = Versions.getTargetVersion();
      String wireNs = version.getWireNs();
      while (version.getKind() != Version.Kind.LTS) {
         for (Version parent : version.getDirectParents()) {
            if (parent.getWireNs().equals(wireNs)) {
               version = parent;
               break;
            }
         }
      }

      return version;
   }

   private void emitHeader(String title, String version) {
      emitLine("swagger: \"2.0\"");
      emitLine("info:", INDENT);
      emitLine("title: ", qs(title));
      emitLine("version: ", version);
      unindent();
      emitLine("basePath: /sdk");
      emitGap();
   }

   // Operations --------------------------------------------------------------

   private void emitMethods(ManagedObject managedObject) {
      // Collect and sort methods in alphabetical order.
      Method[] methods = managedObject.getMethodList().toArray(METHOD_ARRAY);
      // Sorting by name makes the output stable from run to run; String.compareTo is
      // case-sensitive, so names starting with uppercase letters sort before lowercase ones.
      Arrays.sort(methods, NameComparator);

      // Emit paths for all the methods of a managed object.
      String path = getPathFor(managedObject);
      for (Method method : methods) {
         if (shouldEmit(method)) {
            pushIndent();

            // Emit method name (with a parent path).
            String methodName = method.getName();
            // For example, wsdl name "HostSystem" and method "Reboot" give the operation id
            // "HostSystem_Reboot", and, if the method has parameters, the schema
            // "HostSystem_Reboot_params".
            String opId = path + "_" + methodName;
            String tag = managedObject.getWsdlName();
            emitOperation(path, methodName, "post", opId, tag);

            // Emit parameter list.
            List<Parameter> parameters = method.getParameterList();
            if (!parameters.isEmpty()) {
               String name = opId + "_params";
               _customObjects.add(new MethodParameters(name, parameters));
               emitRequestBody(name);
            }

            // Emit responses.
            VmodlDecl result = method.isTask() ? Method.taskReturnDecl() : method.getReturnDecl();
            emitResponse(result, method.getFaultList(), opId);

            popIndent();
            emitGap();
         }
      }
   }

   private void emitManagedPropertyGetters(ManagedObject managedObject) {
      // Collect and sort released properties.
      Property[] properties = getReleasedProperties(managedObject).toArray(PROPERTY_ARRAY);
      Arrays.sort(properties, NameComparator);

      // Emit paths for all the properties of a managed object.
      String path = getPathFor(managedObject);
      for (Property property : properties) {
         String methodName = property.getName();
         // The getter id is the path, "_Get", and the property name after capitalize, so each
         // getter gets its own id next to the method ids of the same object.
         String opId = path + "_Get" + capitalize(methodName);

         pushIndent();
         String tag = managedObject.getWsdlName();
         emitOperation(path, methodName, "get", opId, tag);

         // Emit responses.
         emitResponse(property.getDecl(), NO_FAULTS, null);

         popIndent();
         emitGap();
      }
   }

   private void emitOperation(String path, String methodName, String httpMethod, String opId, String tag) {
      // Every operation takes the managed object id as the required path segment {moId}; for
      // example "/HostSystem/{moId}/Reboot:".
      emitLine("/", path, "/{moId}/", methodName, ":");
      emitLine(INDENT, httpMethod, ":");
      emitLine(INDENT, "operationId: ", opId);
      emitLine("tags: [", qq(tag), "]");
      pushIndent();
      emitLine("parameters:", INDENT);
      emitLine("- name: moId", INDENT);
      emitLine("in: path");
      emitLine("required: true");
      emitLine("type: string");
      popIndent();
   }

   private void emitRequestBody(String schemaId) {
      pushIndent();
      indent();
      // The request body name is emitted in lower case.
      emitLine("- name: " + schemaId.toLowerCase(), INDENT);
      emitLine("in: body");
      emitLine("required: true");
      emitLine("schema:", INDENT);
      emitRef(schemaId);
      popIndent();
   }

   private void emitResponse(VmodlDecl result, List<DataObject> faults, String opId) {
      emitLine("responses:", INDENT);

      pushIndent();
      emitLine("'200':", INDENT);
      emitOpenAPI_description("OK");
      // Void results get a '200' response with a description and no schema.
      if (result.getTypeId() != TypeId.VOID) {
         emitLine("schema:", INDENT);
         emitDecl(result);
         // For an optional result, the pop/push pair goes back to the responses level, so '204' is
         // written next to '200', not inside its schema.
         if (result.isOptional()) {
            popIndent();
            pushIndent();
            emitLine("'204':", INDENT);
            emitOpenAPI_description("OK");
         }
      }

      popIndent();

      // Any fault list that is not empty gives one '500' response referring to the MethodFault
      // schema; the particular faults are not listed.
      DataObject fault = selectRepresentativeFault(faults);
      if (fault != null) {
         emitLine("'500':", INDENT);
         emitOpenAPI_description("Failure");
         emitLine("schema:", INDENT);
         emitRef(fault);
      }
   }

   private DataObject selectRepresentativeFault(List<DataObject> faults) {
      // An empty list gives null, which emitResponse uses to leave out the '500' response.
      return faults.size() > 0 ? (DataObject) _MethodFault : null;
   }

   // Definitions - objects ---------------------------------------------------

   private void emitCoreObjects() {
      // Any must come first because each boxed schema below refers to it through allOf.
      emitAnySchema();
      emitBoxedPrimitive("Boolean", BOOLEAN_DECL);
      emitBoxedPrimitive("Byte", BYTE_DECL);
      emitBoxedPrimitive("Short", SHORT_DECL);
      emitBoxedPrimitive("Int", INT_DECL);
      emitBoxedPrimitive("Long", LONG_DECL);
      emitBoxedPrimitive("Float", FLOAT_DECL);
      emitBoxedPrimitive("Double", DOUBLE_DECL);
      emitBoxedPrimitive("Binary", BINARY_DECL);
      emitBoxedPrimitive("DateTime", DATETIME_DECL);
      emitBoxedPrimitive("String", STRING_DECL);
   }

   private void emitAnySchema() {
      emitLine("Any:");
      emitOpenAPI_object(null, Arrays.asList(ANY_DECL));
      // The className discriminator is how a value typed as Any tells which concrete schema it
      // carries.
      emitLine("\t", "discriminator: className");
   }

   private void emitBoxedPrimitive(String primitive, Field[] decl) {
      emitLine("Boxed", primitive, ":");
      // For example, "BoxedInt" becomes an object that extends Any and has one property, "value",
      // with integer/int32 type.
      emitOpenAPI_object(_Any, Arrays.asList(decl));
   }

   private void emitCustomObjects() {
      CustomObject[] customObjectList = _customObjects.toArray(CUSTOM_OBJECT_ARRAY);
      // The set has no order, so sorting by name keeps the definitions order stable.
      Arrays.sort(customObjectList, CustomObjectComparator);

      for (CustomObject customObject : customObjectList) {
         emitLine(customObject._name, ":");
         customObject.generate();
      }
   }

   private void emitDataObjects() {
      for (DataObject dataObject : _dataObjects) {
         VmodlObject base = dataObject.getBaseObject();
         if (base == null) {
            // Data objects without a base object extend Any, so every data schema inherits the
            // className discriminator.
            base = _Any;
         }
         emitLine(getSchemaIdFor(dataObject), ":");
         emitOpenAPI_object(base, getReleasedProperties(dataObject));
      }
   }

   private void emitEnums() {
      for (emitters.model.Enum enumeration : _enums) {
         List<String> values = enumeration.getValueList();
         // Enums with no values are skipped entirely, so they get no definition; a $ref to one
         // would not resolve.
         if (!values.isEmpty()) {
            pushIndent();
            emitLine(getSchemaIdFor(enumeration) + ":", INDENT);
            emitLine("type: string");
            emitLine("enum:", INDENT);
            for (String value : values) {
               emitLine("- ", value);
            }
            popIndent();
         }
      }
   }

   // Helpers -----------------------------------------------------------------

   private String getPathFor(ManagedObject managedObject) {
      // Paths and schema ids both use the WSDL name, so the path prefix and the tag of an
      // operation are the same string.
      return managedObject.getWsdlName();
   }

   private String getSchemaIdFor(VmodlObject object) {
      return object.getWsdlName();
   }

   private void emitDashRef(VmodlObject obj) {
      // Writes "- " without ending the line, so the $ref sits on the same line and forms one allOf
      // list entry.
      emitPartial("- ");
      emitRef(obj);
   }

   private void emitRef(VmodlObject object) {
      emitRef(getSchemaIdFor(object));
   }

   private void emitRef(String target) {
      emitLine("$ref: '#/definitions/", target, "'");
   }

   private void emitDecl(VmodlDecl decl) {
      // An array declaration is wrapped as type array, and the element type goes under items at
      // one deeper level.
      if (decl.isArray()) {
         emitLine("type: array");
         emitLine("items:", INDENT);
      }

      switch (decl.getTypeId()) {
      case BOOLEAN:
         emitOpenAPI_type("boolean");
         break;
      case BYTE:
         // Swagger 2 integer formats cover only int32 and int64, so byte and short are written as
         // bare integers bounded by their signed ranges.
         emitOpenAPI_int(BYTE_MIN, BYTE_MAX);
         break;
      case SHORT:
         emitOpenAPI_int(SHORT_MIN, SHORT_MAX);
         break;
      case INT:
         emitOpenAPI_type("integer", "int32");
         break;
      case LONG:
          emitOpenAPI_type("integer", "int64");
          break;
      case FLOAT:
         emitOpenAPI_type("number", "float");
         break;
      case DOUBLE:
         emitOpenAPI_type("number", "double");
         break;
      case BINARY:
         emitOpenAPI_type("string", "byte");
         break;
      case DATETIME:
         emitOpenAPI_type("string", "date-time");
         break;
      case METHODNAME:
      case PROPPATH:
      case TYPENAME:
      case URI:
          emitOpenAPI_type("string");
          break;
      case STRING:
          emitOpenAPI_type("string");
          break;
      case ANY:
          // Every managed object reference, whatever its declared type, points at the single MoRef
          // schema.
          emitRef(_Any);
         break;
      case MANAGED:
         emitRef(_MoRef);
         break;
      case ENUM:
      case DATA:
         emitRef(decl.getObject());
         break;
      default:
         // Any type id not handled above stops generation with an exception instead of writing an
         // incomplete schema.
         throw new RuntimeException("Unexpected object type : " +
                                    decl.getTypeId());
      }
   }

   // Helpers for OpenAPI -----------------------------------------------------

   private void emitOpenAPI_type(String type) {
      emitLine("type: ", type);
   }

   private void emitOpenAPI_type(String type, String format) {
      emitOpenAPI_type(type);
      emitLine("format: ", format);
   }

   private void emitOpenAPI_int(String min, String max) {
      emitOpenAPI_type("integer");
      emitLine("minimum: ", min);
      emitLine("maximum: ", max);
   }

   private void emitOpenAPI_object(VmodlObject base,
                                   List<? extends Field> fields) {
      emitLine(INDENT, "type: object");
      // With a base, the schema combines the base $ref and a second allOf entry that holds only a
      // description.
      if (base != null) {
         // Refer to the base schema through allOf.
         emitLine("allOf:");
         emitDashRef(base);
         emitLine("- description: \"Placeholder for buggy swagger2vmodl\"");
      }

      // With no fields, the method returns after undoing the indent level opened by the type line.
      if (fields.isEmpty()) {
         unindent();
         return;
      }

      // Fields whose declaration is not optional are collected while properties are written, then
      // listed under required.
      List<String> requiredFields = new ArrayList<>();
      if (base != null) {
         // With a base the properties sit one level deeper, so this extra indent is matched by the
         // unindent after the loop.
         indent();
      }
      emitLine("properties:", INDENT);
      for (Field field : fields) {
         VmodlDecl decl = field.getDecl();
         String name = field.getName();
         if (!decl.isOptional()) {
            requiredFields.add(name);
         }
         pushIndent();
         emitLine(name, ":");
         indent();
         emitDecl(decl);
         popIndent();
      }
      if (base != null) {
         unindent();
      }
      unindent();
      // The required block follows the same indent rule as properties: an extra level when there
      // is a base, undone afterwards.
      if (!requiredFields.isEmpty()) {
         if (base != null) {
            indent();
         }
         emitLine("required:", INDENT);
         for (String name : requiredFields) {
            emitLine("- ", name);
         }
         if (base != null) {
            unindent();
         }
         unindent();
      }

      unindent();
   }

   private void emitOpenAPI_description(String description) {
      emitLine("description: \"", description, "\"");
   }

   private List<Property> getReleasedProperties(VmodlObject object) {
      // Collect all the properties, including overrides.
      List<Property> allProperties = object.getPropertyListWithOverrides();
      List<Property> properties = new ArrayList<>(allProperties.size());

      // Keep only released properties.
      for (Property property : allProperties) {
         if (shouldEmit(property)) {
            properties.add(property);
         }
      }

      return properties;
   }

   // Custom objects ----------------------------------------------------------

   private abstract class CustomObject {
      /**
       * The name is both the definition key and the target that emitRequestBody refers to.
       */
      CustomObject(String name) {
         _name = name;
      }

      abstract void generate();

      final String _name;
   }

   private class MethodParameters extends CustomObject {
      MethodParameters(String name, List<Parameter> parameters) {
         super(name);
         _parameters = parameters;
      }

      @Override void generate() {
         // Parameters are written as an object with no base, so they do not extend Any, and each
         // parameter that is not optional becomes required.
         emitOpenAPI_object(null, _parameters);
      }

      private final List<Parameter> _parameters;
   }

   // Filtering ---------------------------------------------------------------

   private static boolean shouldEmit(VmodlApi vmodlApi) {
      // Should emit iff it is from an LTS version and is not internal.
      return vmodlApi.getVersion().getKind() == Version.Kind.LTS
            && !vmodlApi.isInternal();
   }

   // Data members ------------------------------------------------------------

   private final String _folder;
   private final VmodlObject _Any;
   private final VmodlObject _MoRef;
   private final VmodlObject _MethodFault;
   private final ManagedObject[] _managedObjects;
   private final DataObject[] _dataObjects;
   private final emitters.model.Enum[] _enums;
   private final Set<CustomObject> _customObjects;

   // Static data members -----------------------------------------------------

   private static final Comparator<VmodlApi> NameComparator =
      new Comparator<VmodlApi>() {
         @Override public int compare(VmodlApi lhs, VmodlApi rhs) {
            return lhs.getName().compareTo(rhs.getName());
         }
      };

   private static final Comparator<CustomObject> CustomObjectComparator =
      new Comparator<CustomObject>() {
         @Override
         public int compare(CustomObject lhs, CustomObject rhs) {
            return lhs._name.compareTo(rhs._name);
         }
   };

   /**
    * These empty arrays only give toArray the element type.
    */
   private static final Method[] METHOD_ARRAY = new Method[0];
   private static final Property[] PROPERTY_ARRAY = new Property[0];
   private static final CustomObject[] CUSTOM_OBJECT_ARRAY = new CustomObject[0];
   /**
    * A shared empty list used by property getters so that no '500' response is written.
    */
   private static final List<DataObject> NO_FAULTS = new ArrayList<>();

   /**
    * Declarations for the core schemas: Any has one string className field, and each boxed
    * primitive has one "value" field of its type.
    */
   private static final Field[] ANY_DECL = new Field[] {
      new Field("className", new VmodlDecl(TypeId.STRING)),
   };

   private static final Field[] BOOLEAN_DECL = new Field[] {
      new Field("value", new VmodlDecl(TypeId.BOOLEAN)),
   };

   private static final Field[] BYTE_DECL = new Field[] {
      new Field("value", new VmodlDecl(TypeId.BYTE)),
   };

   private static final Field[] SHORT_DECL = new Field[] {
      new Field("value", new VmodlDecl(TypeId.SHORT)),
   };

   private static final Field[] INT_DECL = new Field[] {
      new Field("value", new VmodlDecl(TypeId.INT)),
   };

   private static final Field[] LONG_DECL = new Field[] {
      new Field("value", new VmodlDecl(TypeId.LONG)),
   };

   private static final Field[] FLOAT_DECL = new Field[] {
      new Field("value", new VmodlDecl(TypeId.FLOAT)),
   };

   private static final Field[] DOUBLE_DECL = new Field[] {
      new Field("value", new VmodlDecl(TypeId.DOUBLE)),
   };

   private static final Field[] BINARY_DECL = new Field[] {
      new Field("value", new VmodlDecl(TypeId.BINARY)),
   };

   private static final Field[] DATETIME_DECL = new Field[] {
      new Field("value", new VmodlDecl(TypeId.DATETIME)),
   };

   private static final Field[] STRING_DECL = new Field[] {
      new Field("value", new VmodlDecl(TypeId.STRING)),
   };

   /**
    * Bounds of the signed 8-bit and 16-bit integer ranges, written as strings because they are
    * emitted as text.
    */
   private static final String BYTE_MIN = "-128";
   private static final String BYTE_MAX = "127";
   private static final String SHORT_MIN = "-32768";
   private static final String SHORT_MAX = "32767";
}

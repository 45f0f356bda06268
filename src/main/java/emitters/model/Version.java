/*
 * One model version: vmodl name, namespace, wire namespace and id, and LTS kind, all fixed at
 * construction. Direct parents are appended by ModelLoader during resolve, once every version is
 * known. Main selects objects by namespace and ApiFilter by kind.
 */
package emitters.model;

import java.util.ArrayList;
import java.util.List;

public class Version {

   public enum Kind {
      LTS,
      NON_LTS,
   }

   public Version(String vmodlName, String namespace, String wireNs, String wireId, Kind kind) {
      _vmodlName = vmodlName;
      _namespace = namespace;
      _wireNs = wireNs;
      _wireId = wireId;
      _kind = kind;
   }

   public Kind getKind() { return _kind; }

   /**
    * Its name: "vim.version.v2".
    */
   public String getVmodlName() { return _vmodlName; }

   public String getNamespace() { return _namespace; }

   public String getWireNs() { return _wireNs; }

   public String getWireId() { return _wireId; }

   public List<Version> getDirectParents() { return _directParents; }

   /**
    * Parents are appended in JSON order with no duplicate check.
    */
   public void addParent(Version parent) { _directParents.add(parent); }

   private final String _vmodlName;
   private final String _namespace;
   private final String _wireNs;
   private final String _wireId;
   private final Kind _kind;
   private final List<Version> _directParents = new ArrayList<Version>();
}

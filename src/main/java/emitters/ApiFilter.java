package emitters;

import emitters.model.Version;
import emitters.model.VmodlApi;

/**
 * Tells which parts of the model are released.
 */
public class ApiFilter {

   /**
    * One shared instance; the filter keeps no state.
    */
   public static ApiFilter getReleasedAPIsFilter() {
      return ReleasedAPIsFilter;
   }

   /**
    * Released: from an LTS version and not internal.
    */
   public boolean shouldEmit(VmodlApi api) {
      return shouldEmit(api.getVersion()) && !api.isInternal();
   }

   /**
    * Only LTS versions are released, so a NON_LTS version is never emitted.
    */
   public boolean shouldEmit(Version version) {
      return version.getKind() == Version.Kind.LTS;
   }

   private static final ApiFilter ReleasedAPIsFilter = new ApiFilter();
}

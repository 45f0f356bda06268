package emitters.backend;

import java.util.HashMap;
import java.util.Map;

/**
 * A product's feature-switch table: the state of each named feature.
 */
public class FssConfig {

   /**
    * With strict, asking for a feature that the table lacks is an error.
    */
   public FssConfig(int featureCount, boolean strict) {
      // A capacity of twice the count keeps the 0.75 load factor from forcing a rehash while the
      // table fills.
      _features = new HashMap<String, FeatureState>(2 * featureCount);
      _strict = strict;
   }

   public void addFeature(String name, FeatureState state) {
      // A repeated name keeps its last state.
      _features.put(name, state);
   }

   public void setProduct(String product) {
      _product = product;
   }

   /**
    * The named feature's state; null for a name a non-strict table lacks.
    */
   public FeatureState getFeatureState(String name) {
      FeatureState state = _features.get(name);
      if (state == null && _strict) {
         // The product appears only in this message, and reads "null" until setProduct is called.
         throw new IllegalArgumentException("Unknown " + _product + " feature: " + name);
      }
      return state;
   }

   private final Map<String, FeatureState> _features;
   private final boolean _strict;
   private String _product;
}

/*
 * The two states a feature-switch table gives a feature. Only DISABLED makes a declaration
 * internal in ModelLoader.
 */
package emitters.backend;

public enum FeatureState {
   ENABLED,
   DISABLED,
}

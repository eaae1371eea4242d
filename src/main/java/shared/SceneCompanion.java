package shared;

/**
 * Type of Scene.Companion; the application's static members live on Scene itself.
 */
public final class SceneCompanion {
}

/**
 * Stand-in for the renderer's base class of what the scene draws. The renderer is not rebuilt
 * here; Model and LocEntity extend this.
 */
abstract class Renderable {
}

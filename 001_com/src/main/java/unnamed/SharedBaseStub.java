/*
 * An abstract subclass of BaseComponent that declares no members of its own.
 */
package unnamed;

public abstract class SharedBaseStub extends BaseComponent {
}

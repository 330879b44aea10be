package unnamed;

/**
 * Base of the device profile handlers (AbstractService); they take no members from it.
 */
public abstract class BaseTask {
}

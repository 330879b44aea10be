/*
 * A Runnable subtype with no members of its own; the report flush task implements it.
 */
package unnamed;

public interface TaskRunnable extends Runnable {
}

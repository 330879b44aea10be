/*
 * Marker interface with no members; FilterListener casts its instance to ResultHolder.
 */
package sellania.printer.canon.search;

public interface SearchHolder {
}

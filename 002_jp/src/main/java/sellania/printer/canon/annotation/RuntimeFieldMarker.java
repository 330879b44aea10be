/*
 * Declares an empty field annotation; runtime retention lets reflective code check for its
 * presence.
 */
package sellania.printer.canon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.FIELD})
public @interface RuntimeFieldMarker {
}

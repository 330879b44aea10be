/*
 * Pairs a reflected Method with the arguments of one call for display; toString gives output such
 * as pkg.Service.run() [a, 2].
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InvocationInfo {
    private final Method method;
    private final List<?> arguments;

    InvocationInfo(Method method, ArrayList arguments) {
        this.method = method;
        // This is a read-only view, not a copy, so later changes to the caller's list still show
        // up here.
        this.arguments = Collections.unmodifiableList(arguments);
    }

    public final Method getMethod() {
        return this.method;
    }

    @Override
    public final String toString() {
        Method method = this.method;
        return String.format("%s.%s() %s", method.getDeclaringClass().getName(), method.getName(), this.arguments);
    }
}

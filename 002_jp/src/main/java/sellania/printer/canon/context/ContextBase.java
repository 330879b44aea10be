/*
 * Abstract base holding a non-null Android Context for subclasses.
 */
package sellania.printer.canon.context;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ContextBase {

	public static final AtomicInteger instanceCount = new AtomicInteger();

	public final Context context;

	public ContextBase(Context context) {
		// Fails fast so the final context field is never null.
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		this.context = context;
	}
}

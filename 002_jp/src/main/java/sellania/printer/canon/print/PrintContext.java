package sellania.printer.canon.print;

import android.content.Context;

import java.util.ArrayList;

import sellania.printer.canon.context.ContextBase;

/**
 * The context a print job runs in. factories holds the registered RequestFactory objects, asked
 * in order of registration.
 */
public final class PrintContext extends ContextBase {
    public static final ArrayList factories = new ArrayList();

    public PrintContext(Context context) {
        super(context);
    }
}

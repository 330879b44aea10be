/*
 * Creates a PrintSettingsResolver for a given PrinterCapabilities; implementations decide how.
 */
package sellania.printer.canon.capability;

import sellania.printer.canon.settings.PrintSettingsResolver;

public interface SessionFactory {
    PrintSettingsResolver createSession(PrinterCapabilities printer);
}

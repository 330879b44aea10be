package com.hihonor.hwddmp.printer;

import androidx.core.content.FileProvider;

/**
 * Shares the printer service's temporary print files (authority "&lt;package&gt;.protocolshelf.provider",
 * used by PrinterServiceCore) with printer plug-ins; a class of its own, beside the app's file
 * provider, so that both can be declared.
 */
public class PrinterFileProvider extends FileProvider {
}

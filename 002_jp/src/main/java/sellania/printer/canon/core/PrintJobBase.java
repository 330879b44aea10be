package sellania.printer.canon.core;

/**
 * A print job: the printer it goes to and its session type, which also names the protocol that
 * carries it (0 BJNP, 3 port 9100).
 */
public abstract class PrintJobBase {
    public String printerAddress;
    public int sessionId;

    public abstract int getProgress();
}

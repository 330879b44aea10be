package sellania.printer.canon.transport;

/**
 * A connection to a printer that carries CLSS command and response documents and print data.
 * open returns 0 on success; read returns null when nothing arrived in time.
 */
public interface PrinterChannel {
    int open(String address);

    int write(byte[] data, int offset, int length);

    byte[] read();

    void close();
}

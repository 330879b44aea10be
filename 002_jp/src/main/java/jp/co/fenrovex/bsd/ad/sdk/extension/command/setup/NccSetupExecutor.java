/*
 * Drives printer network setup as a sequence of numbered request/response exchanges, each built
 * and decoded by NccParserUtil and sent through sendRequest, which throws SetupException(-1) when
 * a reply does not match its command. Most operations follow one shape: an optional handshake
 * (commands 1 and 2), the operation's own commands (3 to 6), a commit (7 and 8), and a final
 * command 9 carrying a state number. The version given at construction decides which operations
 * are allowed and which branch they take.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import android.util.Log;

public class NccSetupExecutor extends SetupExecutor {

    public final int newProtocol;

    public final NccParserUtil nccParser;

    /**
     * Versions from 0x110 up get protocol 1 and 0x100 to 0x10F get protocol 0; anything lower is
     * rejected. For example, 0x105 gives 0.
     */
    public NccSetupExecutor(int version) {
        super(version);

        int protocol;

        if (0x110 <= version) {
            protocol = 1;
        } else if (0x100 <= version) {
            protocol = 0;
        } else {
            throw new IllegalArgumentException("invalid parameter");
        }

        newProtocol = protocol;

        nccParser = new NccParserUtil();
    }


    @Override
    public void cancel(boolean cancel) throws SetupException {
        int state;

        // Cancelling sends only state 0, with no commit. Declining to cancel commits first and
        // ends with state 4, as sendPrinterApInfo does.
        if (cancel) {
            state = 0;
        } else {
            sendCommit();
            state = 4;
        }

        sendData(state);
    }


    @Override
    public ApInfo[] fetchApInfoList() throws SetupException {
        sendHandshake();

        final byte[] ncc3 = nccParser.makeNcc(3, mVersion);
        // The reply to command 3 is only checked, not kept; the access point list is parsed from
        // command 4's reply.
        sendRequest(3, ncc3);

        final byte[] ncc4 = nccParser.makeNcc(4, mVersion);
        final byte[] response = sendRequest(4, ncc4);
        return nccParser.parserAPresult(4, response);
    }


    @Override
    public byte[] fetchSerialId() {
        // This calls DebugLog directly rather than through logInfo, so the method and file
        // recorded are those of fetchSerialId's caller.
        final String message = DebugLog.buildLogMessage("Does not fetch serial number on this protocol.");
        if (null != message) {
            Log.v(DebugLog.callerFileName(), message);
        }
        return null;
    }

    @Override
    public PrinterApInfo fetchPrinterApInfo() throws SetupException {
        if (0x200 <= mVersion) {
            throw new SetupException(-4);
        }

        sendHandshake();

        return fetchPrinterAp();
    }


    @Override
    public void sendApInfo(ApInfo ap)
            throws SetupException {
        PrinterApInfo printerAp;
        // Exactly 0x100 uses a fixed placeholder printer entry, and any other version fetches it
        // with command 5. This method sends no handshake itself.
        if (0x100 == mVersion) {
            printerAp = new PrinterApInfo();
            printerAp.set("wireless0", "", "", "", 2, "");
        } else {
            printerAp = fetchPrinterAp();
        }


        byte[] body;
        body = nccParser.makeNccAPInfo(6, mVersion, ap, printerAp);
        sendRequest(6, body);

        sendCommit();

        sendData(1);
    }


    @Override
    public void sendPrinterApInfo(PrinterApInfo ap) throws SetupException {
        byte[] body;
        // A null entry skips command 6 but still commits and sends state 4.
        if (null != ap) {
            body = nccParser.makeNccPrinterAP(6, mVersion, ap);
            sendRequest(6, body);
        }
        sendCommit();
        sendData(4);
    }


    @Override
    public PrinterApInfo executeDirectSetup(boolean skipHandshake) throws SetupException {
        if (mVersion < 0x110) {
            throw new SetupException(-4);
        }

        if (!skipHandshake) {
            sendHandshake();
        }

        final PrinterApInfo ap = fetchPrinterAp();

        sendCommit();

        // The final state is 3 from version 0x200 up and 2 for 0x110 to 0x1FF.
        final int order = 0x200 <= mVersion ? 3 : 2;
        sendData(order);
        return ap;
    }


    public final void sendHandshake() throws SetupException {
        try {
            final byte[] ncc1 = nccParser.makeNcc(1, mVersion);
            sendRequest(1, ncc1);

            final byte[] ncc2 = nccParser.makeNcc(2, mVersion);
            sendRequest(2, ncc2);

        } catch (SetupException e) {
            // A reply mismatch (-1) during the handshake is re-reported as -3. Other codes are
            // kept but rethrown in a new exception.
            int result = e.errorCode;
            if (result == -1) {
                result = -3;
            }
            throw new SetupException(result);
        }
    }


    public final void sendCommit() throws SetupException {
        byte[] ncc;
        ncc = nccParser.makeNcc(7, mVersion);
        sendRequest(7, ncc);

        ncc = nccParser.makeNcc(8, mVersion);
        sendRequest(8, ncc);
    }


    public final void sendData(int state) throws SetupException {
        byte[] ncc;
        ncc = nccParser.makeData(9, mVersion, state);
        sendRequest(9, ncc);
    }


    /**
     * Returns the raw reply bytes, not the decoded NccResponse, so callers parse them again for
     * their content.
     */
    public final byte[] sendRequest(int command, byte[] body) throws SetupException {
        final String uri = nccParser.makeUri(command, newProtocol);

        byte[] response = sendHttps(uri, body);

        final NccResponse parsed = nccParser.parser(command, response);

        if (null == parsed || !parsed.matches(command)) {
            throw new SetupException(-1);
        }

        return response;
    }


    public final PrinterApInfo fetchPrinterAp() throws SetupException {
        int command;
        byte[] body;
        byte[] response;

        command = 5;
        body = nccParser.makeNcc(command, mVersion);
        response = sendRequest(command, body);

        return nccParser.parserPrinterAPResult(mVersion, response);
    }


    /**
     * Maps 16, 32 and 64 to 1, 2 and 3, and everything else to 0. This differs from
     * SetupExecutorSnmp.toProtocolAuth, which maps 16 to AUTH_WEP_AUTO.
     */
    public static int toProtocolAuth(int authMethodApp) {
        final int authMethodProtocol;
        switch (authMethodApp) {
            case 16:
                authMethodProtocol = 1;
                break;
            case 32:
                authMethodProtocol = 2;
                break;
            case 64:
                authMethodProtocol = 3;
                break;
            default:
                authMethodProtocol = 0;
                break;
        }

        return authMethodProtocol;
    }
}

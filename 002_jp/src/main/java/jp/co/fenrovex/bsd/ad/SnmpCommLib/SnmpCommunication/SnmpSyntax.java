/*
 * Package-private class whose only member is a private constructor.
 */
package jp.co.fenrovex.bsd.ad.SnmpCommLib.SnmpCommunication;

class SnmpSyntax {
    private SnmpSyntax() {}
}

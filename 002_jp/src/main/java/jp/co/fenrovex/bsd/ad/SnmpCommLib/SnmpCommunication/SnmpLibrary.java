/*
 * Declares a public class with no fields, methods or explicit constructor.
 */
package jp.co.fenrovex.bsd.ad.SnmpCommLib.SnmpCommunication;

public class SnmpLibrary
{
}

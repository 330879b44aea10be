package com.hihonor.hwddmp.sessionservice;

/**
 * Options an app may set on an open session; the session takes none yet.
 */
public class SessionOption {
}

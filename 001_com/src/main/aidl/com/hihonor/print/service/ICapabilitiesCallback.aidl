package com.hihonor.print.service;

// Declaration only, for the .aidl files that use this type: the interface and its Stub/Proxy are
// Java in src/main/java. "interface" does not start the line, so tools/android-res.sh makes no
// Java from this file.
/* declared */ interface ICapabilitiesCallback {}

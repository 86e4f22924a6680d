package com.melmeza.relayterm

import relaystub.RelayStub

/**
 * One relay stand-in (stubs/) for the whole test JVM: its certificate is trusted through the
 * javax.net.ssl.trustStore that surefire's argLine names, which is read once per JVM.
 */
object TestRelay {
    val stub: RelayStub by lazy { RelayStub().start() }
}

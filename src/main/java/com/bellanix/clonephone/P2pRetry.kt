/*
 * Returns 750, 1500 or 3000 for reason 2 at attempts 0 to 2, otherwise -1.
 */
package com.bellanix.clonephone

import android.net.wifi.p2p.WifiP2pManager

object P2pRetry {
    @JvmStatic
    fun delay(reason: Int, attempt: Int): Long =
        if (reason == WifiP2pManager.BUSY && attempt in 0..2) 750L shl attempt else -1L
}

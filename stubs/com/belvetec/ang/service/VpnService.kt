/* Stand-in for the Android VpnService with its native proxy core, which can't run here. */
package com.belvetec.ang.service

import com.belvetec.ang.dto.entities.ProfileItem
import java.io.File
import java.net.*

object VpnService {
    var profile: ProfileItem? = null
    var killSwitch = false
    val running get() = profile != null

    // Only records the profile and kill-switch flag; unlike Android's VpnService, no tunnel
    // interface is established.
    fun start(profile: ProfileItem, killSwitch: Boolean) {
        this.profile = profile
        this.killSwitch = killSwitch
    }

    fun stop() { profile = null }

    fun totalBytes() = File("/proc/net/dev").readLines().drop(2)
        .map { it.substringAfter(':').trim().split(Regex("\\s+")) }
        .fold(0L to 0L) { (down, up), f -> down + f[0].toLong() to up + f[8].toLong() }

    fun measureDelay(profile: ProfileItem) = runCatching {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(profile.host, profile.port), 5000) }
        (System.nanoTime() - start) / 1_000_000
    }.getOrDefault(-1)
}

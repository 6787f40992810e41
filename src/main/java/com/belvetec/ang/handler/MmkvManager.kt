/*
 * All state lives in one JSON file, read afresh on every call and rewritten whole by edit. edit
 * loads the file, runs its block, clears a selection whose server is gone, then saves. load and
 * edit are synchronized on this object, so edits from several threads do not overwrite each other.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.*
import com.google.gson.Gson
import java.io.File
import java.util.UUID

/** MMKV's data in a JSON file in the folder named by the property `ang.data`. */
object MmkvManager {
    class Store(
        val servers: LinkedHashMap<String, ProfileItem> = LinkedHashMap(),
        val subscriptions: ArrayList<SubscriptionItem> = ArrayList(),
        val settings: HashMap<String, Boolean> = HashMap(),
        var selectedServer: String? = null,
    ) {
        /**
         * Keys are fresh random UUIDs, so importing the same link twice keeps two entries.
         */
        fun add(profile: ProfileItem) = servers.put(UUID.randomUUID().toString(), profile)
    }

    private val gson = Gson()
    /**
     * A getter, so a changed ang.data property is followed on the next access.
     */
    private val file get() = File(System.getProperty("ang.data", System.getProperty("user.home") + "/.belvetec-ang"), "mmkv.json")

    @Synchronized
    fun load(): Store = file.takeIf { it.exists() }?.let { gson.fromJson(it.readText(), Store::class.java) } ?: Store()

    @Synchronized
    fun edit(block: Store.() -> Unit) = with(load()) {
        block()
        if (selectedServer !in servers) selectedServer = null
        file.parentFile.mkdirs()
        file.writeText(gson.toJson(this))
    }

    fun decodeSettingsBool(key: String, default: Boolean) = load().settings[key] ?: default

    fun encodeSettings(key: String, value: Boolean) = edit { settings[key] = value }

    fun decodeStartOnBoot() = decodeSettingsBool("pref_is_booted", false)

    fun encodeStartOnBoot(value: Boolean) = encodeSettings("pref_is_booted", value)

    fun decodeServerConfig(guid: String) = load().servers[guid]

    fun removeSubscription(id: String) = edit {
        subscriptions.removeIf { it.id == id }
        servers.values.removeIf { it.subscriptionId == id }
    }
}

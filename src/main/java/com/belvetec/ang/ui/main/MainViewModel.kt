/*
 * Holds the main screen's state and turns each MainAction into a change of stored data, of
 * VpnService or of uiState. onAction applies the action on the caller's thread and then always
 * calls refresh, which rebuilds groups, selection and flags from a fresh load of storage. The
 * latency test and subscription downloads run on viewModelScope with the IO dispatcher; when they
 * finish, they update uiState or call refresh themselves. Servers and selection live only in
 * storage, while the group choice, test status and QR bitmap live only in uiState.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.graphics.*
import androidx.lifecycle.*
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.*
import com.belvetec.ang.service.*
import com.belvetec.ang.ui.main.MainAction.*
import com.belvetec.ang.ui.main.ServerStatus.*
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import java.net.*
import java.util.UUID

/**
 * Drawer entries; MainDrawerContent lists them in this declaration order.
 */
enum class MainDestination(val title: String) {
    Subscriptions("Подписки"),
    Routing("Маршрутизация"),
    PerAppProxy("Разделение трафика"),
    Logcat("Журнал"),
    Settings("Все настройки"),
}

sealed interface MainAction {
    data class SelectServer(val guid: String) : MainAction
    data class SelectGroup(val id: String) : MainAction
    data object RefreshGroups : MainAction
    data object ToggleService : MainAction
    data object RestartService : MainAction
    data object TestCurrentServer : MainAction
    data class ImportBatchConfig(val text: String) : MainAction
    data object ImportQRcode : MainAction
    data object UpdateSubscriptions : MainAction
    data class RemoveServer(val guid: String) : MainAction
    data object RemoveAllServers : MainAction
    data object RemoveDuplicateServers : MainAction
    data object RemoveInvalidServers : MainAction
    data class ShareQRCode(val guid: String) : MainAction
    data object DismissQRCodeDialog : MainAction
}

sealed interface ServerStatus {
    data object NotTested : ServerStatus
    data object Testing : ServerStatus
    data object NoServer : ServerStatus
    /**
     * formatStatus shows a negative ms as unreachable rather than as a time.
     */
    data class Measured(val ms: Long) : ServerStatus
}

/**
 * Guids of one subscription's servers in storage order. refresh always builds a first group with
 * an empty id, holding the servers whose subscriptionId is also empty.
 */
data class ServerGroup(val id: String, val guids: List<String>)

data class MainUiState(
    val groups: List<ServerGroup> = emptyList(), val isRunning: Boolean = false, val status: ServerStatus = NotTested,
    val selectedGuid: String? = null, val selectedGroupId: String = "", val doubleColumnDisplay: Boolean = false,
    val confirmRemove: Boolean = true, val shareQRCodeBitmap: ImageBitmap? = null,
)

class MainViewModel : ViewModel() {
    val uiState = MutableStateFlow(MainUiState())
    /**
     * True while update downloads subscriptions; reset only after all of them were tried.
     */
    val isLoading = MutableStateFlow(false)

    init { refresh() }

    fun formatStatus(status: ServerStatus) = when (status) {
        NotTested -> "Не проверен"
        Testing -> "Проверка…"
        NoServer -> "Сервер не выбран"
        is Measured -> if (status.ms < 0) "Недоступен" else "${status.ms} мс"
    }

    fun onAction(action: MainAction) {
        when (action) {
            is SelectServer -> MmkvManager.edit { selectedServer = action.guid }
            is SelectGroup -> uiState.update { it.copy(selectedGroupId = action.id) }
            // Nothing to do here: the refresh that every action ends with rebuilds the groups.
            RefreshGroups -> Unit
            ToggleService -> if (VpnService.running) VpnService.stop() else startSelected()
            // Acts only while running; startSelected stops first, so the selected server replaces
            // the old one.
            RestartService -> if (VpnService.running) startSelected()
            TestCurrentServer -> testCurrentServer()
            is ImportBatchConfig -> import(action.text)
            // A failed or empty scan gives null and imports nothing.
            ImportQRcode -> CameraScanner.scan()?.let(::import)
            UpdateSubscriptions -> update(MmkvManager.load().subscriptions)
            is RemoveServer -> MmkvManager.edit { servers.remove(action.guid) }
            RemoveAllServers -> MmkvManager.edit { servers.clear() }
            RemoveDuplicateServers -> MmkvManager.edit {
                val links = HashSet<String>()
                servers.values.removeIf { !links.add(it.link.substringBefore('#')) }
            }
            // URI gives port -1 when none is written, so links without a port are removed too.
            RemoveInvalidServers -> MmkvManager.edit { servers.values.removeIf { it.host.isNullOrEmpty() || it.port !in 1..65535 } }
            is ShareQRCode -> MmkvManager.decodeServerConfig(action.guid)?.let { profile ->
                val matrix = QRCodeWriter().encode(profile.link, BarcodeFormat.QR_CODE, 400, 400)
                // The bitmap is a 400 by 400 pixel QR code of the share link itself.
                uiState.update { it.copy(shareQRCodeBitmap = MatrixToImageWriter.toBufferedImage(matrix).toComposeImageBitmap()) }
            }
            DismissQRCodeDialog -> uiState.update { it.copy(shareQRCodeBitmap = null) }
        }
        // Runs even when async work was just started, so it shows the state from before that work
        // ends.
        refresh()
    }

    private fun refresh() = with(MmkvManager.load()) {
        // Example: with subscriptions s1 and s2, the groups are the empty id, then s1, then s2.
        // Each lists the guids whose subscriptionId matches, in storage order.
        val groups = (listOf("") + subscriptions.map { it.id }).map { id -> ServerGroup(id, servers.filterValues { it.subscriptionId == id }.keys.toList()) }
        val doubleColumn = settings["pref_double_column_display"] ?: false
        val confirmRemove = settings["pref_confirm_remove"] ?: true
        // The first two positional arguments of copy are groups and isRunning.
        uiState.update { it.copy(groups, VpnService.running, selectedGuid = selectedServer, doubleColumnDisplay = doubleColumn, confirmRemove = confirmRemove) }
    }

    private fun startSelected() {
        // Stopping first means that a toggle with no selection, or with a selection that has no
        // stored server, leaves the service off.
        VpnService.stop()
        val profile = MmkvManager.load().run { servers[selectedServer] } ?: return
        VpnService.start(profile, MmkvManager.decodeSettingsBool("pref_vip_kill_switch", true))
    }

    private fun testCurrentServer() {
        // Reads the selection through uiState, which refresh keeps equal to storage; with none, it
        // sets NoServer and returns.
        val profile = uiState.value.selectedGuid?.let(MmkvManager::decodeServerConfig) ?: return uiState.update { it.copy(status = NoServer) }
        uiState.update { it.copy(status = Testing) }
        viewModelScope.launch(Dispatchers.IO) {
            val delay = VpnService.measureDelay(profile)
            uiState.update { it.copy(status = Measured(delay)) }
        }
    }

    private fun import(text: String) {
        // Lines that are http or https URLs become subscriptions. Every other line, blank or junk
        // included, is tried as a share link and dropped if it fails.
        val (urls, links) = text.lines().map { it.trim() }.partition { it.matches(Regex("https?://.*")) }
        // Named by the URL's host, or by the whole URL when it has none.
        val added = urls.map { SubscriptionItem(UUID.randomUUID().toString(), URI(it).host ?: it, it) }
        MmkvManager.edit {
            subscriptions += added
            links.mapNotNull(ShareLinks::parse).forEach(::add)
        }
        // Only the subscriptions added by this import are fetched.
        update(added)
    }

    private fun update(subscriptions: List<SubscriptionItem>) {
        // Leaves isLoading false when there is nothing to fetch.
        if (subscriptions.isEmpty()) return
        isLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            for (subscription in subscriptions) {
                // A download or decoding failure skips the subscription and keeps its old servers;
                // a body with no valid lines still replaces them with none.
                val profiles = runCatching { ShareLinks.parseBody(URL(subscription.url).readText()) }.getOrNull() ?: continue
                MmkvManager.edit {
                    // The fetched list replaces the subscription's servers wholesale under new
                    // guids, so edit clears a selection that pointed at one of them.
                    servers.values.removeIf { it.subscriptionId == subscription.id }
                    profiles.forEach { add(it.copy(subscriptionId = subscription.id)) }
                }
            }
            // Needed because the refresh in onAction ran before the downloads finished.
            refresh()
            isLoading.value = false
        }
    }
}

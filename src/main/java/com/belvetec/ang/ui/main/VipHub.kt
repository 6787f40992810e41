/*
 * Compose building blocks for the main screen: confirmation dialogs, the bottom-tab frame, the
 * home and server pages, a traffic counter and helpers for server names. They take values and
 * callbacks and leave every decision to the caller. Only the functions at the end read storage,
 * and rememberVipTraffic polls VpnService.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.*
import androidx.compose.ui.unit.dp
import com.belvetec.ang.dto.entities.*
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.VpnService
import kotlinx.coroutines.*

data class ServerDeleteTarget(val guid: String, val profileName: String) {
    companion object {
        /**
         * Saves a target as the list of guid and name, restored by position; a null target saves
         * nothing.
         */
        val saver = Saver<ServerDeleteTarget?, List<String>>({ it?.run { listOf(guid, profileName) } }, { ServerDeleteTarget(it[0], it[1]) })
    }
}

/**
 * The confirm button always reads Удалить, so every use is a removal prompt.
 */
@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onConfirm) { Text("Удалить") } },
    dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    text = { Text(text) },
)

/**
 * Each flag shows its own dialog independently, so several can be open at once; a non-null target
 * shows the per-server prompt.
 */
@Composable
fun MainDialogs(
    showRemoveAll: Boolean, onDismissRemoveAll: () -> Unit, onConfirmRemoveAll: () -> Unit,
    showRemoveDuplicates: Boolean, onDismissRemoveDuplicates: () -> Unit, onConfirmRemoveDuplicates: () -> Unit,
    showRemoveInvalid: Boolean, onDismissRemoveInvalid: () -> Unit, onConfirmRemoveInvalid: () -> Unit,
    deleteConfirmTarget: ServerDeleteTarget?, onDismissDeleteConfirm: () -> Unit, onConfirmDeleteServer: (String) -> Unit,
) {
    if (showRemoveAll) ConfirmDialog("Удалить все серверы?", onDismissRemoveAll, onConfirmRemoveAll)
    if (showRemoveDuplicates) ConfirmDialog("Удалить повторы?", onDismissRemoveDuplicates, onConfirmRemoveDuplicates)
    if (showRemoveInvalid) ConfirmDialog("Удалить неверные?", onDismissRemoveInvalid, onConfirmRemoveInvalid)
    // The name is only shown; confirming passes the guid.
    deleteConfirmTarget?.let { ConfirmDialog("Удалить «${it.profileName}»?", onDismissDeleteConfirm) { onConfirmDeleteServer(it.guid) } }
}

/**
 * Each button dismisses first and acts second, so callers see onDismiss before the share or delete
 * call; custom profiles get no QR option.
 */
@Composable
fun ShareMethodDialog(
    guid: String, profile: ProfileItem, isCustom: Boolean,
    onDismiss: () -> Unit, onAction: (MainAction) -> Unit, onDeleteConfirm: (String, String) -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onDismiss) { Text("Отмена") } },
    text = {
        Column {
            if (!isCustom) TextButton({ onDismiss(); onAction(MainAction.ShareQRCode(guid)) }) { Text("QR-код") }
            // Hands the guid and remarks on for a separate delete confirmation rather than
            // deleting here.
            TextButton({ onDismiss(); onDeleteConfirm(guid, profile.remarks) }) { Text("Удалить") }
        }
    },
)

@Composable
fun MainDrawerContent(drawerState: DrawerState, onNavigate: (MainDestination) -> Unit) = ModalDrawerSheet {
    // Every destination in enum order, none shown as selected; a tap only reports the destination.
    MainDestination.entries.forEach { NavigationDrawerItem({ Text(it.title) }, false, { onNavigate(it) }) }
}

/**
 * The tab index is the position in the label list, from 0 for home to 3 for settings. The content
 * sits inside the bar padding and is also given that padding value.
 */
@Composable
fun VipHubFrame(tab: Int, onTab: (Int) -> Unit, content: @Composable (PaddingValues) -> Unit) = Scaffold(
    bottomBar = {
        NavigationBar {
            listOf("Главная", "Серверы", "Статистика", "Настройки").forEachIndexed { index, title ->
                NavigationBarItem(tab == index, { onTab(index) }, icon = { Text(title) })
            }
        }
    },
) { padding -> Box(Modifier.padding(padding)) { content(padding) } }

/**
 * A scrolling, padded column with a heading above the content, all spaced 8 dp apart.
 */
@Composable
fun VipHubPage(title: String, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    Text(title, style = MaterialTheme.typography.headlineSmall)
    content()
}

@Composable
fun VipSettingsRow(title: String, subtitle: String, onClick: () -> Unit) = Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp)) {
    Text(title)
    Text(subtitle, style = MaterialTheme.typography.bodySmall)
}

/**
 * The row handles the toggle and the Switch has no handler of its own, so a tap anywhere on the
 * row, switch included, goes through toggleable.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(
    Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(title, Modifier.weight(1f))
    Switch(checked, null)
}

@Composable
fun VipHubHome(
    connected: Boolean, connecting: Boolean, serverName: String, meta: String, country: String?,
    traffic: Pair<Long, Long>, startOnBoot: Boolean, killSwitch: Boolean,
    onMenu: () -> Unit, onProfiles: () -> Unit, onToggle: () -> Unit, onList: () -> Unit,
    onStartOnBoot: (Boolean) -> Unit, onKillSwitch: (Boolean) -> Unit, onPerAppProxy: () -> Unit,
) = Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Row {
        TextButton(onMenu) { Text("Меню") }
        TextButton(onProfiles) { Text("Профили") }
    }
    // Connected wins over connecting when both are true.
    Text(if (connected) "Подключено" else if (connecting) "Подключение…" else "Не подключено", style = MaterialTheme.typography.headlineMedium)
    // The label follows connected only, so while connecting the button still offers to connect.
    Button(onToggle, Modifier.fillMaxWidth()) { Text(if (connected) "Отключить" else "Подключить") }
    // The flag, when given, comes before the name; a null country is left out.
    Card { VipSettingsRow(listOfNotNull(country, serverName).joinToString(" "), meta, onList) }
    TrafficCard(traffic, Modifier.fillMaxWidth())
    SwitchRow("Автозапуск", startOnBoot, onStartOnBoot)
    SwitchRow("Kill switch", killSwitch, onKillSwitch)
    TextButton(onPerAppProxy) { Text("Приложения мимо VPN") }
}

@Composable
fun VipServerList(
    servers: List<Pair<String, ProfileItem>>, selectedGuid: String?, subscriptions: List<SubscriptionItem>,
    onPick: (String) -> Unit, onAddBatch: (String) -> Unit, onScanQr: () -> Unit, onUpdateSubscriptions: () -> Unit,
    onRemoveSubscription: (String) -> Unit, onClearServers: () -> Unit,
) = VipHubPage("Серверы") {
    // Held with remember, not saved, and cleared after each add.
    var links by remember { mutableStateOf("") }
    OutlinedTextField(links, { links = it }, Modifier.fillMaxWidth(), label = { Text("Ссылки") })
    Row {
        Button({ onAddBatch(links); links = "" }) { Text("Добавить") }
        TextButton(onScanQr) { Text("Сканировать QR") }
    }
    subscriptions.forEach { subscription ->
        Row {
            Text(subscription.remarks)
            TextButton({ onRemoveSubscription(subscription.id) }) { Text("Удалить") }
        }
    }
    Row {
        TextButton(onUpdateSubscriptions) { Text("Обновить подписки") }
        TextButton(onClearServers) { Text("Очистить серверы") }
    }
    servers.forEach { (guid, profile) ->
        val name = vipPrettyName(profile.remarks)
        // A tick marks the selected server; a null host prints as null.
        VipSettingsRow(if (guid == selectedGuid) "✓ $name" else name, "${profile.type} ${profile.host}:${profile.port}") { onPick(guid) }
    }
}

@Composable
fun TrafficCard(traffic: Pair<Long, Long>, modifier: Modifier) = Card(modifier) {
    // Integer division floors, so 1500 bytes shows as 1 КБ.
    Text("Получено ${traffic.first / 1024} КБ · Отправлено ${traffic.second / 1024} КБ", Modifier.padding(16.dp))
}

@Composable
fun rememberVipTraffic(isRunning: Boolean) = produceState(0L to 0L, isRunning) {
    value = 0L to 0L
    withContext(Dispatchers.IO) {
        val start = VpnService.totalBytes()
        // isRunning is fixed for this run, so when it is false the count stays 0; when it is true
        // the loop runs until cancelled. Example: start (1000, 500) and now (4072, 1524) give
        // (3072, 1024), shown as 3 and 1 КБ.
        while (isRunning) {
            delay(1000)
            val now = VpnService.totalBytes()
            value = now.first - start.first to now.second - start.second
        }
    }
}.value

/**
 * Two regional indicator symbols in a row, which render as a country flag.
 */
private val flag = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")

/**
 * For example, "🇩🇪 Frankfurt" becomes "Frankfurt": every flag is removed, then the outer spaces.
 */
fun vipPrettyName(remarks: String) = remarks.replace(flag, "").trim()

/**
 * The first flag only, or null.
 */
fun serverFlag(remarks: String) = flag.find(remarks)?.value

/**
 * Pairs of guid and profile in storage order.
 */
fun loadVipServers() = MmkvManager.load().servers.toList()

fun loadVipSubscriptions() = MmkvManager.load().subscriptions

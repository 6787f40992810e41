/*
 * Shows the main screen: it reads the view model's state, keeps local screen state, and draws a
 * dark-themed navigation drawer around a tabbed frame. User input either becomes a MainAction
 * passed to onAction or a MainDestination passed to onNavigate. The start-on-boot and kill-switch
 * toggles also write straight to MmkvManager. The pager and the selected group id are synced both
 * ways: uiState scrolls the pager, and each settled page sends SelectGroup. The connecting
 * indicator turns on when the user starts the service and turns off once it is running or after
 * twelve seconds.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.LocalDarkTheme
import com.belvetec.ang.ui.compose.QRCodeDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
) {
    // Collected with lifecycle awareness, so each new state recomposes the screen and the values
    // read below are refreshed from it.
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val groups = uiState.groups
    val isLoading by mainViewModel.isLoading.collectAsStateWithLifecycle()
    val isRunning = uiState.isRunning
    val status = mainViewModel.formatStatus(uiState.status)
    val selectedGuid = uiState.selectedGuid
    val doubleColumnDisplay = uiState.doubleColumnDisplay
    val confirmRemove = uiState.confirmRemove
    val shareQRCodeBitmap = uiState.shareQRCodeBitmap
    LocalDarkTheme.current
    val drawerState: DrawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Saved across configuration changes; the when below maps 0 to home, 1 to the server list, 2
    // to statistics and any other value to settings.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var showRemoveAll by remember { mutableStateOf(false) }
    // Saveable so the spinner survives rotation; it is set to true only in onToggle, and only
    // while the service is not running.
    var isConnecting by rememberSaveable { mutableStateOf(false) }
    // Both toggles are read from storage once, on first composition, and later kept in step by
    // their callbacks, which update this state and storage together; the kill switch defaults to
    // true when nothing is stored.
    var startOnBoot by remember { mutableStateOf(MmkvManager.decodeStartOnBoot()) }
    var killSwitch by remember { mutableStateOf(MmkvManager.decodeSettingsBool("pref_vip_kill_switch", true)) }
    // Keyed on isRunning, so the traffic source follows the service state.
    val traffic = rememberVipTraffic(isRunning)
    // Null when nothing is selected or no config exists for the guid; serverName then falls back
    // to the fixed placeholder text.
    val currentProfile = selectedGuid?.let { MmkvManager.decodeServerConfig(it) }
    val serverName = currentProfile?.remarks?.let(::vipPrettyName) ?: "Добавьте подписку"
    // Loaded once here, then reloaded by the effect below and after a subscription is removed.
    var externalServers by remember { mutableStateOf(loadVipServers()) }
    var savedSubscriptions by remember { mutableStateOf(loadVipSubscriptions()) }

    // Restarts whenever the tab or the group list changes, so switching to the server list reloads
    // both lists from storage.
    LaunchedEffect(selectedTab, groups) {
        externalServers = loadVipServers()
        savedSubscriptions = loadVipSubscriptions()
    }
    LaunchedEffect(isRunning) {
        if (isRunning) isConnecting = false
    }
    // Drop the connecting indicator if the service has not come up in time
    LaunchedEffect(isConnecting, isRunning) {
        // When isRunning turns true first, the keys change and this effect is cancelled, so the
        // pending delay never clears the flag afterwards.
        if (isConnecting && !isRunning) {
            delay(12_000)
            isConnecting = false
        }
    }

    var showRemoveDuplicates by remember { mutableStateOf(false) }
    var showRemoveInvalid by remember { mutableStateOf(false) }
    var optimalHost by remember { mutableStateOf(false) }
    var optimalHostMessage by remember { mutableStateOf("") }
    // Saved with a custom saver so a pending delete confirmation survives a configuration change;
    // null means no confirmation dialog is shown.
    var deleteConfirmTarget by rememberSaveable(stateSaver = ServerDeleteTarget.saver) {
        mutableStateOf<ServerDeleteTarget?>(null)
    }
    // Holds guid, profile and the custom flag for the share dialog; while it is null, no share
    // dialog is drawn.
    var shareDialog by remember {
        mutableStateOf<Triple<String, ProfileItem, Boolean>?>(
            null,
        )
    }
    // Passed to the share dialog as its delete callback. It shows the confirmation dialog only
    // when confirmRemove is on; otherwise it removes the server at once.
    fun askDeleteServer(guid: String, profileName: String) {
        if (confirmRemove) {
            deleteConfirmTarget = ServerDeleteTarget(guid, profileName)
        } else {
            onAction(MainAction.RemoveServer(guid))
        }
    }
    // Scroll state for each group, keyed by group id.
    val listState = remember { mutableStateMapOf<String, LazyListState>() }
    val gridState = remember { mutableStateMapOf<String, LazyGridState>() }
    // Removes entries for groups that are gone; for example, going from groups [a, b] to [b] drops
    // a's list and grid states.
    LaunchedEffect(groups) {
        val ids = groups.map { it.id }.toSet()
        listState.keys.retainAll(ids)
        gridState.keys.retainAll(ids)
    }
    // The page count is at least 1, so the pager still has a page when there are no groups.
    val pagerState = rememberPagerState(pageCount = { groups.size.coerceAtLeast(1) })
    LaunchedEffect(groups, uiState.selectedGroupId) {
        if (groups.isEmpty()) return@LaunchedEffect
        // Example: with groups [x, y, z] and y selected, the target is page 1; an unknown or null
        // id falls back to page 0.
        val targetPage = groups.indexOfFirst { it.id == uiState.selectedGroupId }.takeIf { it >= 0 } ?: 0
        // Skipped while the user is dragging, so the gesture is not interrupted, and skipped when
        // the pager has already settled on the target.
        if (!pagerState.isScrollInProgress && pagerState.settledPage != targetPage) {
            pagerState.scrollToPage(targetPage)
        }
    }
    // The collector below lives as long as pagerState, so it reads the current groups through this
    // wrapper instead of restarting on every change.
    val latestGroups by rememberUpdatedState(groups)
    LaunchedEffect(pagerState) {
        // settledPage changes only after a scroll finishes, and distinctUntilChanged stops repeat
        // selections; getOrNull ignores a page with no group, such as page 0 when the list is
        // empty.
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { page ->
                latestGroups.getOrNull(page)?.let { group ->
                    onAction(MainAction.SelectGroup(group.id))
                }
            }
    }

    // Each confirm callback hides its dialog first and then sends the matching action.
    MainDialogs(
        showRemoveAll = showRemoveAll,
        onDismissRemoveAll = { showRemoveAll = false },
        onConfirmRemoveAll = {
            showRemoveAll = false
            onAction(MainAction.RemoveAllServers)
        },
        showRemoveDuplicates = showRemoveDuplicates,
        onDismissRemoveDuplicates = { showRemoveDuplicates = false },
        onConfirmRemoveDuplicates = {
            showRemoveDuplicates = false
            onAction(MainAction.RemoveDuplicateServers)
        },
        showRemoveInvalid = showRemoveInvalid,
        onDismissRemoveInvalid = { showRemoveInvalid = false },
        onConfirmRemoveInvalid = {
            showRemoveInvalid = false
            onAction(MainAction.RemoveInvalidServers)
        },
        deleteConfirmTarget = deleteConfirmTarget,
        onDismissDeleteConfirm = { deleteConfirmTarget = null },
        onConfirmDeleteServer = { guid ->
            deleteConfirmTarget = null
            onAction(MainAction.RemoveServer(guid))
        },
    )

    shareDialog?.let { (guid, profile, isCustom) ->
        ShareMethodDialog(
            guid = guid,
            profile = profile,
            isCustom = isCustom,
            onDismiss = { shareDialog = null },
            onAction = onAction,
            onDeleteConfirm = ::askDeleteServer,
        )
    }

    // Shown while the view model holds a bitmap; dismissal goes back through onAction rather than
    // clearing local state.
    if (shareQRCodeBitmap != null) {
        QRCodeDialog(
            bitmap = shareQRCodeBitmap,
            onDismiss = { onAction(MainAction.DismissQRCodeDialog) },
        )
    }

    // Uses a fixed dark color scheme for everything inside, whatever the system theme is.
    MaterialTheme(
        colorScheme =
            darkColorScheme(
                primary = Color(0xFFF5C14A),
                background = Color(0xFF07070A),
                onBackground = Color.White,
                surface = Color(0xFF141418),
                onSurface = Color.White,
            ),
    ) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                MainDrawerContent(drawerState = drawerState) { destination ->
                    scope.launch { drawerState.close() }
                    // The drawer close is launched without waiting, so navigation starts while the
                    // drawer is still animating.
                    onNavigate(destination)
                }
            },
        ) {
            VipHubFrame(
                tab = selectedTab,
                onTab = { selectedTab = it },
            ) { paddingValues ->
                when (selectedTab) {
                    // connecting is passed as false while running, so the spinner never shows next
                    // to a live connection; changing the kill switch restarts the service only if
                    // it is already running.
                    0 -> VipHubHome(
                        connected = isRunning,
                        connecting = isConnecting && !isRunning,
                        serverName = serverName,
                        meta = if (currentProfile == null) "Импорт по ссылке из буфера" else "Оптимальная скорость",
                        country = currentProfile?.remarks?.let(::serverFlag),
                        traffic = traffic,
                        startOnBoot = startOnBoot,
                        killSwitch = killSwitch,
                        onMenu = { scope.launch { drawerState.open() } },
                        onProfiles = { onNavigate(MainDestination.Subscriptions) },
                        onToggle = {
                            if (!isRunning) isConnecting = true
                            onAction(MainAction.ToggleService)
                        },
                        onList = { selectedTab = 1 },
                        onStartOnBoot = {
                            startOnBoot = it
                            MmkvManager.encodeStartOnBoot(it)
                        },
                        onKillSwitch = {
                            killSwitch = it
                            MmkvManager.encodeSettings("pref_vip_kill_switch", it)
                            if (isRunning) onAction(MainAction.RestartService)
                        },
                        onPerAppProxy = { onNavigate(MainDestination.PerAppProxy) },
                    )
                    // Picking a server selects it and returns to the home tab. Removing a
                    // subscription deletes it from storage, reloads both local lists and asks for
                    // a group refresh. Clearing servers empties the local list right away instead
                    // of waiting for a reload.
                    1 -> VipServerList(
                        servers = externalServers,
                        selectedGuid = selectedGuid,
                        subscriptions = savedSubscriptions,
                        onPick = {
                            onAction(MainAction.SelectServer(it))
                            selectedTab = 0
                        },
                        onAddBatch = { onAction(MainAction.ImportBatchConfig(it)) },
                        onScanQr = { onAction(MainAction.ImportQRcode) },
                        onUpdateSubscriptions = { onAction(MainAction.UpdateSubscriptions) },
                        onRemoveSubscription = { id ->
                            MmkvManager.removeSubscription(id)
                            externalServers = loadVipServers()
                            savedSubscriptions = loadVipSubscriptions()
                            onAction(MainAction.RefreshGroups)
                        },
                        onClearServers = {
                            onAction(MainAction.RemoveAllServers)
                            externalServers = emptyList()
                        },
                    )
                    // The check row shows the formatted status as its subtitle and asks for a test
                    // of the current server.
                    2 -> VipHubPage(title = "Статистика") {
                        TrafficCard(
                            traffic = traffic,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        VipSettingsRow(
                            title = "Проверка сервера",
                            subtitle = status,
                            onClick = { onAction(MainAction.TestCurrentServer) },
                        )
                    }
                    else -> VipHubPage(title = "Настройки") {
                        // Each row on this page only navigates to its destination.
                        VipSettingsRow(
                            title = "Подписки",
                            subtitle = "Ссылка SAMPLENET",
                            onClick = { onNavigate(MainDestination.Subscriptions) },
                        )
                        VipSettingsRow(
                            title = "Маршрутизация",
                            subtitle = "Что идёт напрямую",
                            onClick = { onNavigate(MainDestination.Routing) },
                        )
                        VipSettingsRow(
                            title = "Разделение трафика",
                            subtitle = "Приложения мимо VPN",
                            onClick = { onNavigate(MainDestination.PerAppProxy) },
                        )
                        VipSettingsRow(
                            title = "Журнал",
                            subtitle = "Что происходит с подключением",
                            onClick = { onNavigate(MainDestination.Logcat) },
                        )
                        VipSettingsRow(
                            title = "Все настройки",
                            subtitle = "Дополнительно",
                            onClick = { onNavigate(MainDestination.Settings) },
                        )
                    }
                }
            }
        }
    }
}

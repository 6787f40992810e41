/*
 * Drives the real MainScreen and MainViewModel on the JVM, checking storage, uiState and
 * VpnService after each step. Each instance points ang.data at a new folder, so storage starts
 * empty, and stops the shared VpnService object. Screens are worked through their visible Russian
 * labels, and navigation requests are collected in calls.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.*
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.lifecycle.*
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belvetec.ang.handler.*
import com.belvetec.ang.service.VpnService
import com.belvetec.ang.ui.main.MainAction.*
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.*
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.*
import org.junit.Assert.*

const val DE = "vless://id@de.example.com:443#%F0%9F%87%A9%F0%9F%87%AA%20Frankfurt"
fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
/**
 * A vmess link whose base64 JSON gives remarks Amsterdam, host nl.example.com and port 8443.
 */
val NL = "vmess://" + base64("""{"ps":"Amsterdam","add":"nl.example.com","port":"8443"}""")

class MainScreenTest {
    @get:Rule val rule = createComposeRule()
    // Lazy, so the view model's first load happens after init has set ang.data.
    val vm by lazy { MainViewModel() }
    val calls = mutableListOf<Any>()
    val owner = object : LifecycleOwner {
        // A resumed lifecycle for the composition; createUnsafe skips the main-thread checks.
        override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
    }

    init {
        // JUnit makes a new instance per test, so each test gets its own folder.
        System.setProperty("ang.data", "target/data" + System.nanoTime())
        VpnService.stop()
    }

    fun start(tab: String = "Главная") {
        rule.setContent { CompositionLocalProvider(LocalLifecycleOwner provides owner) { MainScreen(vm, vm::onAction) { calls += it } } }
        click(tab)
    }
    // Labels repeat across pages, so the first match is used.
    fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()
    // Matches substrings, so " мс" finds "12 мс".
    fun shown(text: String) = rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty()
    fun add(links: String) {
        rule.onNode(hasSetTextAction()).performTextInput(links)
        click("Добавить")
    }
    fun servers() = MmkvManager.load().servers
    fun addAndSelect(link: String) {
        vm.onAction(ImportBatchConfig(link))
        vm.onAction(SelectServer(servers().keys.first()))
    }

    @Test fun addPickAndClearServers() {
        start("Серверы")
        add("")
        // The empty add and the junk and blank lines store nothing; only the two links are kept.
        add("junk\n\n$DE\n$NL")
        assertEquals(2, servers().size)
        assertTrue(shown("Amsterdam"))
        click("Frankfurt")
        assertTrue(shown("🇩🇪 Frankfurt") && shown("Оптимальная скорость"))
        // A fresh view model reads the same selection, so it was saved to storage.
        assertEquals(vm.uiState.value.selectedGuid, MainViewModel().uiState.value.selectedGuid)
        click("Серверы")
        click("Очистить серверы")
        click("Главная")
        assertTrue(shown("Добавьте подписку") && shown("Импорт по ссылке из буфера"))
    }

    @Test fun everyControlNavigates() {
        start()
        "Профили,Приложения мимо VPN,Меню,Журнал,Настройки,Подписки,Маршрутизация,Разделение трафика,Журнал,Все настройки".split(",").forEach(::click)
        // Ten labels are clicked but only eight destinations are expected, compared by ordinal, so
        // two of the clicks report nothing.
        assertEquals("023" + "01234", calls.joinToString("") { (it as MainDestination).ordinal.toString() })
    }

    @Test fun removeRules() {
        // The second link repeats the first except for its fragment. The first trojan link has no
        // host and port 0, and the second has port 70000. Only DE and NL survive.
        vm.onAction(ImportBatchConfig("$DE\n${DE.substringBefore('#')}#copy\ntrojan://p@:0\ntrojan://p@h:70000\n$NL"))
        vm.onAction(RemoveDuplicateServers)
        vm.onAction(RemoveInvalidServers)
        assertEquals(listOf(DE, NL), servers().values.map { it.link })
        vm.onAction(RemoveServer(servers().keys.first()))
        vm.onAction(SelectGroup("x"))
        // Only NL remains, in the single empty-id group; the other fields keep their defaults.
        assertEquals(MainUiState(listOf(ServerGroup("", servers().keys.toList())), selectedGroupId = "x"), vm.uiState.value)
    }

    @Test fun dialogsCallBack() {
        var shown by mutableIntStateOf(0)
        // on returns a callback that records its argument.
        fun on(call: Any) = { calls += call }
        rule.setContent {
            // Dialog i shows when shown equals i; confirm callbacks record i plus 10, dismissals
            // record i.
            MainDialogs(
                shown == 0, on(0), on(10), shown == 1, on(1), on(11), shown == 2, on(2), on(12),
                ServerDeleteTarget("g", "Paris").takeIf { shown == 3 }, on(3),
            ) { calls += it }
            if (shown == 4) ShareMethodDialog("g", ShareLinks.parse(NL)!!, false, on(4), { calls += it }) { guid, name -> calls += guid + name }
        }
        for (i in 0..4) {
            shown = i
            // Recording does not change shown, so the same dialog is still there for Отмена.
            click("Удалить")
            click("Отмена")
        }
        click("QR-код")
        // For 0 to 2, each pass records confirm then dismiss, and dialog 3 records the guid then
        // 3. The share dialog records 4 before each action: 4 and gAmsterdam, then 4 for cancel,
        // then 4 and the QR request.
        assertEquals(listOf(10, 0, 11, 1, 12, 2, "g", 3, 4, "gAmsterdam", 4, 4, ShareQRCode("g")), calls)
    }

    @Test fun subscriptionAddUpdateRemove() {
        var body = DE
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves whatever body holds at request time; a length of 0 means a chunked response.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
        server.start()
        start("Серверы")
        add("http://127.0.0.1:${server.address.port}/")
        rule.waitUntil { shown("Frankfurt") }
        // The second fetch takes the base64 branch of parseBody and replaces Frankfurt.
        body = base64(NL)
        click("Обновить подписки")
        rule.waitUntil { shown("Amsterdam") && !shown("Frankfurt") }
        // With the server gone the fetch fails, so Amsterdam must stay.
        server.stop(0)
        click("Обновить подписки")
        rule.waitUntil { !vm.isLoading.value }
        assertTrue(shown("Amsterdam"))
        // Removing the subscription also removes its servers.
        click("Удалить")
        assertFalse(shown("Amsterdam"))
    }

    @Test fun shareQrCodeAndScanIt() {
        val picture = File.createTempFile("camera", ".png")
        System.setProperty("ang.camera", picture.path)
        // A blank picture with no code, so the first scan imports nothing.
        ImageIO.write(BufferedImage(9, 9, 1), "png", picture)
        addAndSelect(DE)
        start("Серверы")
        click("Сканировать QR")
        assertEquals(1, servers().size)
        vm.onAction(ShareQRCode(vm.uiState.value.selectedGuid!!))
        // The generated code becomes the next camera picture, so scanning imports DE a second
        // time.
        ImageIO.write(vm.uiState.value.shareQRCodeBitmap!!.toAwtImage(), "png", picture)
        click("Закрыть")
        assertNull(vm.uiState.value.shareQRCodeBitmap)
        click("Сканировать QR")
        assertEquals(listOf(DE, DE), servers().values.map { it.link })
    }

    @Test fun connectKillSwitchAndStartOnBoot() {
        start()
        click("Подключить")
        // No server is selected yet, so connecting does nothing.
        assertFalse(VpnService.running)
        addAndSelect(DE)
        click("Подключить")
        // The kill switch starts on because its setting defaults to true.
        assertTrue(shown("Подключено") && VpnService.killSwitch)
        click("Kill switch")
        assertFalse(VpnService.killSwitch)
        click("Отключить")
        // Disconnecting zeroes the traffic counter.
        assertTrue(shown("Не подключено") && shown("Получено 0 КБ · Отправлено 0 КБ"))
        bootStart(vm)
        // Start-on-boot is still off, so bootStart does nothing.
        assertFalse(VpnService.running)
        click("Автозапуск")
        bootStart(vm)
        assertEquals(DE, VpnService.profile?.link)
    }

    @Test fun serverCheck() {
        // Connections to an open listener complete even though none is accepted, which is enough
        // for a delay to be measured.
        val listener = ServerSocket(0)
        start("Статистика")
        click("Проверка сервера")
        assertTrue(shown("Сервер не выбран"))
        addAndSelect("vless://id@127.0.0.1:${listener.localPort}")
        click("Проверка сервера")
        rule.waitUntil { shown(" мс") }
        listener.close()
        click("Проверка сервера")
        // After close the connect is refused, so the delay is negative and shown as unreachable.
        rule.waitUntil { shown("Недоступен") }
    }
}

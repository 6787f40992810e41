/*
 * main builds the view model, lets bootStart toggle the service on when start-on-boot is saved,
 * then opens the window; destination requests are only printed.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.window.*
import com.belvetec.ang.handler.MmkvManager

/** The device's boot. */
fun bootStart(viewModel: MainViewModel) {
    if (MmkvManager.decodeStartOnBoot()) viewModel.onAction(MainAction.ToggleService)
}

fun main() {
    val viewModel = MainViewModel()
    bootStart(viewModel)
    application {
        Window(::exitApplication, title = "VPN") {
            MainScreen(viewModel, viewModel::onAction) { println(it.title) }
        }
    }
}

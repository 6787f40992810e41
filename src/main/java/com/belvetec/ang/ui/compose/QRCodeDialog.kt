/*
 * A dialog showing a QR bitmap with one close button, plus a theme flag local whose default is
 * true.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.graphics.ImageBitmap

val LocalDarkTheme = staticCompositionLocalOf { true }

@Composable
fun QRCodeDialog(bitmap: ImageBitmap, onDismiss: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onDismiss) { Text("Закрыть") } },
    text = { Image(bitmap, null) },
)

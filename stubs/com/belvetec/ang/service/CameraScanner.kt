/* Stand-in for the camera QR scanner: decodes the picture named by the property `ang.camera`. */
package com.belvetec.ang.service

import com.google.zxing.*
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import javax.imageio.ImageIO

object CameraScanner {
    fun scan(): String? = runCatching {
        val image = ImageIO.read(File(System.getProperty("ang.camera")))
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))).text
    }.getOrNull()
}

/*
 * Turns share links into ProfileItems and gives null on any failure. vmess links carry base64
 * JSON; other links are read as URIs, with the decoded fragment as remarks. parseBody decodes a
 * body as base64 unless it contains ://, then drops the lines that don't parse.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.google.gson.JsonParser
import java.net.URI
import java.net.URLDecoder
import java.util.Base64

object ShareLinks {
    /**
     * Accepts URL-safe base64 by mapping - and _ back; the MIME decoder skips line breaks.
     */
    fun decodeBase64(text: String) = String(Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/')))

    fun parse(line: String): ProfileItem? = runCatching {
        val link = line.trim()
        if (link.startsWith("vmess://")) {
            val json = JsonParser.parseString(decodeBase64(link.substring(8))).asJsonObject
            ProfileItem("vmess", json["ps"]?.asString.orEmpty(), json["add"].asString, json["port"].asString.toInt(), link)
        } else {
            val uri = URI(link.substringBefore('#'))
            val remarks = URLDecoder.decode(link.substringAfter('#', ""), Charsets.UTF_8)
            ProfileItem(uri.scheme, remarks, uri.host, uri.port, link)
        }
    }.getOrNull()

    fun parseBody(body: String) = (if ("://" in body) body else decodeBase64(body)).lines().mapNotNull(::parse)
}

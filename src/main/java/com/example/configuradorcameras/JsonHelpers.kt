/*
 * Small Gson helpers: a null-safe walk through nested objects, typed reads that turn JSON null or
 * a wrong type into null instead of an exception, and a lenient parser that expects an object at
 * the root.
 */
package com.example.configuradorcameras

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.stream.JsonReader
import java.io.IOException
import java.io.StringReader

// Walks nested objects by key; null if any step is missing or not an object
internal fun JsonObject.findPath(vararg keys: String): JsonElement? {
    // With no keys the receiver itself is returned.
    var current: JsonElement = this
    for (key in keys) {
        val currentObject = current as? JsonObject ?: return null
        current = currentObject.get(key) ?: return null
    }
    return current
}

internal fun JsonElement.asStringOrNull(): String? {
    return when {
        isJsonNull -> null
        else -> runCatching { asString }.getOrNull()
    }
}

internal fun JsonElement.asBooleanOrNull(): Boolean? {
    return when {
        isJsonNull -> null
        else -> runCatching { asBoolean }.getOrNull()
    }
}

internal fun JsonElement.asIntOrNull(): Int? {
    return when {
        isJsonNull -> null
        else -> runCatching { asInt }.getOrNull()
    }
}

internal fun parseJsonObjectLenient(gson: Gson, json: String): JsonObject {
    val reader = JsonReader(StringReader(json)).apply {
        // Lenient mode lets through non-standard JSON such as unquoted names.
        isLenient = true
    }
    val root = gson.fromJson<JsonElement>(reader, JsonElement::class.java)
    // An array or primitive root makes asJsonObject throw IllegalStateException; only a null root
    // reaches the IOException.
    return root?.asJsonObject ?: throw IOException("Config response is not a JSON object")
}

/*
 * Passes one multipart part to api.upload and returns the JsonObject it yields.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonObject

import okhttp3.MultipartBody

internal suspend fun FeedRepository.uploadMedia(part: MultipartBody.Part): JsonObject =
    api.upload(part)

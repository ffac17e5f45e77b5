/*
 * Downloads media files once and serves them from a subfolder of the app's cache. A single lazily
 * built instance, bound to the application context, backs the MediaCacheRepository factory.
 * getMediaFile names each file by the MD5 of its URL, so every request for the same URL hits the
 * same file, and it runs on the IO dispatcher.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.content.Context
import com.moloco.sdk.internal.android_context.getApplicationContext
import com.moloco.sdk.internal.toMD5
import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val instance by lazy { MediaCacheRepositoryImpl(getApplicationContext()) }

fun MediaCacheRepository(): MediaCacheRepository = instance

/**
 * Media files downloaded once into the app's cache folder, named by the MD5 of their URL.
 */
internal class MediaCacheRepositoryImpl(context: Context) : MediaCacheRepository {
    private val cacheDir = File(context.cacheDir, "moloco_media")

    override suspend fun getMediaFile(url: String): MediaCacheRepository.Result = withContext(Dispatchers.IO) {
        val file = File(cacheDir, url.toMD5())
        // A present, non-empty file counts as cached and is returned with no network call; a
        // zero-length file is fetched again.
        if (file.exists() && file.length() > 0) return@withContext MediaCacheRepository.Result.File(file)
        try {
            cacheDir.mkdirs()
            val response = HttpClient().get(url)
            when {
                response.status == HttpStatusCode.NotFound -> MediaCacheRepository.Result.NotFound
                !response.status.isSuccess() -> MediaCacheRepository.Result.Error
                else -> {
                    // The body goes to a .part file that is renamed only after the copy completes,
                    // so an interrupted download never sits under the cached name.
                    val partial = File(cacheDir, file.name + ".part")
                    response.bodyAsChannel().toInputStream().use { input ->
                        partial.outputStream().use { input.copyTo(it) }
                    }
                    partial.renameTo(file)
                    MediaCacheRepository.Result.File(file)
                }
            }
        } catch (e: Exception) {
            logD("Media file $url failed: $e")
            MediaCacheRepository.Result.Error
        }
    }

    override fun tryCleanup() {
        // Deletes the files in the folder; if the folder does not exist, listFiles gives null and
        // nothing happens.
        cacheDir.listFiles()?.forEach { it.delete() }
    }
}

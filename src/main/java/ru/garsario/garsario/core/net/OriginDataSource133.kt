/*
 * Builds a media data source factory that may rewrite each request URI before it is opened. URLs
 * the routing owns are moved to the origin it selects, then AppConfig.serverUrl may remap the
 * result.
 */
package ru.garsario.garsario.core.net

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.garsario.garsario.core.config.AppConfig

fun originDataSource133(context: Context, routing: OriginRouting133 = OriginRouting133.shared): DataSource.Factory = ResolvingDataSource.Factory(DefaultDataSource.Factory(context)) { spec ->
val original = spec.uri.toString().toHttpUrlOrNull()
// Unparseable URIs pass through as null, and selectBlocking is called for every opened spec while
// routing is enabled and owns the URL.
val routed = if (original != null && routing.isEnabled() && routing.owns(original)) routing.rewrite(original, routing.selectBlocking()) else original
// A run pointed at a server of this machine sends placeholder hosts there too.
val target = routed?.let(AppConfig::serverUrl)
// The spec is rebuilt only when the final URL differs from the parsed original.
if (target != null && target != original) spec.withUri(Uri.parse(target.toString())) else spec
}

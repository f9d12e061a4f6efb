/*
 * Installs a process-wide crash handler and two coroutines that gate and upload diagnostic samples
 * for the signed-in account. The handler leaves a marker in private preferences. The polling loop
 * turns a marker left by the same owner into a crash sample and sets buffer.enabled from the
 * server flags, which in turn decides whether the handler records anything. The auth collector
 * keeps the buffer's account current and drops the marker on sign-out.
 */
package ru.garsario.garsario.core.runtime

import android.content.Context
import android.content.SharedPreferences
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus

@Singleton
class RuntimeDiagnostics @Inject constructor(
    private val api:RuntimeApi, private val buffer:DiagnosticBuffer,
    private val auth:Lazy<AuthRepository>,
    @ApplicationContext context:Context, private val scope:CoroutineScope
) { private var started=false
    /**
     * The marker outlives process death and holds the crashing owner's id plus a crash flag.
     */
    private val marker:SharedPreferences=context.getSharedPreferences("runtime_crash_marker_v1",Context.MODE_PRIVATE)
    fun start(){
        // Repeat calls return early, so the handler is not wrapped around itself.
        if(started)return;started=true
        val previous=Thread.getDefaultUncaughtExceptionHandler()
        // Leaves a crash marker for the current owner, then hands over to the previous handler
        Thread.setDefaultUncaughtExceptionHandler { thread,error ->
            try{buffer.currentOwner()?.takeIf{buffer.enabled}?.let{marker.edit().putString("owner",it).putBoolean("crash",true).commit()}}
            catch(ignored:Exception){}
            finally{previous?.uncaughtException(thread,error)}
        }
        // Every minute: refresh the feature flag and upload collected samples for the signed-in user
        scope.launch{while(true){val owner=auth.get().state.value.user?.id
            buffer.account(owner);if(owner!=null)runCatching{val flags=api.features("android",283)
                // Re-checks the account after the network call so that flags and samples are not
                // applied after a user switch.
                if(auth.get().state.value.user?.id==owner){
                    val schema=flags["schema"]?.jsonPrimitive?.intOrNull
                    // Enabled only when schema is 1 and diagnostics_v1 is exactly true; a missing
                    // flag disables collection.
                    val enabled=schema==1&&(flags["flags"] as? JsonObject)?.get("diagnostics_v1")?.jsonPrimitive?.booleanOrNull==true;buffer.enabled=enabled
                    // The marker is cleared even when another owner left it, so it is not carried
                    // into later polls.
                    if(marker.getBoolean("crash",false)){if(marker.getString("owner",null)==owner)buffer.add(DiagnosticSample("crash",0,"network"),owner);marker.edit().clear().apply()}
                    // Any other Exception turns collection off until a later successful poll;
                    // cancellation and Errors are rethrown.
                    val samples=buffer.take(owner);if(samples.isNotEmpty())api.diagnostics(buildJsonObject{put("platform","android");put("build",283);put("samples", JsonArray(samples.map{buildJsonObject{put("kind",it.kind);put("durationMs",it.durationMs);put("outcome",it.outcome)}}))})
                }}.onFailure{if(it is CancellationException||it !is Exception)throw it;buffer.enabled=false}
            delay(60_000)}}
        scope.launch{auth.get().state.collect{buffer.account(it.user?.id); if(it.status==AuthStatus.Unauthenticated)marker.edit().clear().apply()}}
    }
}

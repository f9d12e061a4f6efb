/*
 * Builds the HTML page that hosts the YouTube player and decides which main-frame URLs that page
 * may load. html embeds the video from the nocookie domain with the JS API enabled. It reports
 * ready and error events to a HeonYouTubeStatus bridge when the page exposes one, and errorLabel
 * turns those error codes into user text.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import java.net.URI

/** Генерация и безопасный allowlist встроенных страниц проигрывателя YouTube. */
object YouTubePlayerPolicy113 {

    fun html(videoId: String, appId: String): String {
        // Both require calls throw IllegalArgumentException before anything is put into the HTML.
        require(videoId.matches(Regex("")))
        require(appId.matches(Regex("")))
        // Sent as the embed's origin parameter, so appId is used as a host name.
        val origin = "https://$appId"
        // The script sets html, body and the iframe to the window height, falling back to
        // visualViewport. It ignores non-finite values and values over 10000, and merges resize
        // events into one animation frame.
        return """<!doctype html><html><head>
<meta name="viewport" content="width=device-width,initial-scale=1">
<meta name="referrer" content="strict-origin-when-cross-origin">
<meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src https://www.youtube.com 'unsafe-inline'; frame-src https://www.youtube-nocookie.com; style-src 'unsafe-inline';">
<style>html,body{margin:0;width:100%;height:100%;background:#000}iframe{display:block;width:100%;height:100%;border:0}</style>
</head><body><iframe id="player" title="Видео YouTube"
src="https://www.youtube-nocookie.com/embed/$videoId?enablejsapi=1&amp;playsinline=1&amp;autoplay=0&amp;origin=$origin"
allow="encrypted-media; picture-in-picture; fullscreen" allowfullscreen referrerpolicy="strict-origin-when-cross-origin"></iframe>
<script>function syncSize(){var h=window.innerHeight;
if(!(Number.isFinite(h)&&h>0)&&window.visualViewport){h=window.visualViewport.height;}
if(!(Number.isFinite(h)&&h>0&&h<=10000)){return;}var px=Math.round(h)+'px';
[document.documentElement,document.body,document.getElementById('player')].forEach(function(el){
if(el&&el.style.height!==px){el.style.height=px;}});}
var pendingSize=false;function requestSize(){if(pendingSize){return;}pendingSize=true;
requestAnimationFrame(function(){pendingSize=false;syncSize();});}
window.addEventListener('load',requestSize);window.addEventListener('resize',requestSize);
if(window.visualViewport){window.visualViewport.addEventListener('resize',requestSize);}syncSize();
function onYouTubeIframeAPIReady(){syncSize();new YT.Player('player',{events:{onReady:function(){syncSize();
if(window.HeonYouTubeStatus){HeonYouTubeStatus.ready();}},onError:function(e){
if(window.HeonYouTubeStatus){HeonYouTubeStatus.error(Number(e.data));}}}});}</script>
<script src="https://www.youtube.com/iframe_api"></script></body></html>"""
    }

    /**
     * Any URI parse error gives false. Besides about:blank, only an exact https nocookie embed URL
     * with an 11-character id path, no user info and no port passes.
     */
    fun mainFrameAllowed(url: String): Boolean = when {
        url == "about:blank" -> true
        else -> runCatching {
            val uri = URI(url)
            uri.scheme == "https" && uri.host == "www.youtube-nocookie.com" && uri.rawUserInfo == null && uri.port == -1 &&
                uri.path.matches(Regex("/embed/[A-Za-z0-9_-]{11}"))
        }.getOrDefault(false)
    }

    /**
     * Codes outside the listed ones map to null, meaning there is no label.
     */
    fun errorLabel(code: Int): String? = when (code) {
        2, 5 -> "Не удалось воспроизвести ролик"
        100 -> "Ролик удалён или недоступен"
        101, 150 -> "Автор запретил встроенное воспроизведение"
        153 -> "YouTube не разрешил встроенное воспроизведение"
        else -> null
    }
}

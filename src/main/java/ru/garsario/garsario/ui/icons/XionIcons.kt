package ru.garsario.garsario.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's icons: each a plain solid shape, one path through [symbol], built on first read; icons that share a bar,
 * row or sheet get different shapes, and paired directions point their way.
 * Callers spell some icons in both cases; the second spelling points at the first, under its own JVM name.
 */
object XionIcons {
    val arrowBack: ImageVector by lazy { symbol("arrowBack", TRIANGLE_LEFT) }
    @get:JvmName("ArrowBack") val ArrowBack get() = arrowBack
    val arrowForward: ImageVector by lazy { symbol("arrowForward", TRIANGLE_RIGHT) }
    @get:JvmName("ArrowForward") val ArrowForward get() = arrowForward
    val chevronLeft: ImageVector by lazy { symbol("chevronLeft", NARROW_LEFT) }
    val chevronRight: ImageVector by lazy { symbol("chevronRight", NARROW_RIGHT) }
    val ExpandMore: ImageVector by lazy { symbol("ExpandMore", NARROW_DOWN) }
    val close: ImageVector by lazy { symbol("close", DIAMOND) }
    @get:JvmName("Close") val Close get() = close
    val closeSmall: ImageVector by lazy { symbol("closeSmall", DIAMOND) }
    val cancel: ImageVector by lazy { symbol("cancel", DIAMOND) }
    val cancelOutlined: ImageVector by lazy { symbol("cancelOutlined", UPRIGHT_HEXAGON) }
    val add: ImageVector by lazy { symbol("add", ROUNDED_SQUARE) }
    @get:JvmName("Add") val Add get() = add
    val addCircleOutline: ImageVector by lazy { symbol("addCircleOutline", ROUNDED_SQUARE) }
    val removeCircleOutline: ImageVector by lazy { symbol("removeCircleOutline", HORIZONTAL_PILL) }
    val check: ImageVector by lazy { symbol("check", CORNER_BOTTOM_RIGHT) }
    @get:JvmName("Check") val Check get() = check
    val doneAll: ImageVector by lazy { symbol("doneAll", PARALLELOGRAM) }
    @get:JvmName("DoneAll") val DoneAll get() = doneAll
    val checkCircle: ImageVector by lazy { symbol("checkCircle", CIRCLE) }
    @get:JvmName("CheckCircle") val CheckCircle get() = checkCircle
    val checkBox: ImageVector by lazy { symbol("checkBox", SQUARE) }
    val checkBoxOutlineBlank: ImageVector by lazy { symbol("checkBoxOutlineBlank", SMALL_SQUARE) }
    val indeterminateCheckBox: ImageVector by lazy { symbol("indeterminateCheckBox", HORIZONTAL_BAR) }
    val radioButtonUnchecked: ImageVector by lazy { symbol("radioButtonUnchecked", DOT) }
    val search: ImageVector by lazy { symbol("search", HEXAGON) }
    @get:JvmName("Search") val Search get() = search
    val personSearchOutlined: ImageVector by lazy { symbol("personSearchOutlined", DOT) }
    val call: ImageVector by lazy { symbol("call", TALL_RECT) }
    @get:JvmName("Call") val Call get() = call
    val callEnd: ImageVector by lazy { symbol("callEnd", HORIZONTAL_BAR) }
    val addCall: ImageVector by lazy { symbol("addCall", TALL_RECT) }
    val phoneCallback: ImageVector by lazy { symbol("phoneCallback", CORNER_BOTTOM_LEFT) }
    val phoneOutgoing: ImageVector by lazy { symbol("phoneOutgoing", CORNER_TOP_RIGHT) }
    val phoneInTalk: ImageVector by lazy { symbol("phoneInTalk", HALF_RIGHT) }
    @get:JvmName("PhoneInTalk") val PhoneInTalk get() = phoneInTalk
    val PhoneDisabled: ImageVector by lazy { symbol("PhoneDisabled", HORIZONTAL_BAR) }
    val callMade: ImageVector by lazy { symbol("callMade", CORNER_TOP_RIGHT) }
    val callReceived: ImageVector by lazy { symbol("callReceived", CORNER_BOTTOM_LEFT) }
    val callMissed: ImageVector by lazy { symbol("callMissed", HORIZONTAL_BAR) }
    val callMissedOutgoing: ImageVector by lazy { symbol("callMissedOutgoing", CORNER_TOP_LEFT) }
    val videocam: ImageVector by lazy { symbol("videocam", WIDE_RECT) }
    @get:JvmName("Videocam") val Videocam get() = videocam
    val videocamOutlined: ImageVector by lazy { symbol("videocamOutlined", HORIZONTAL_PILL) }
    val mic: ImageVector by lazy { symbol("mic", VERTICAL_PILL) }
    @get:JvmName("Mic") val Mic get() = mic
    val micNone: ImageVector by lazy { symbol("micNone", TALL_ELLIPSE) }
    @get:JvmName("MicNone") val MicNone get() = micNone
    val micOff: ImageVector by lazy { symbol("micOff", SMALL_SQUARE) }
    @get:JvmName("MicOff") val MicOff get() = micOff
    val volumeUp: ImageVector by lazy { symbol("volumeUp", HALF_RIGHT) }
    val volumeOff: ImageVector by lazy { symbol("volumeOff", HALF_LEFT) }
    val headset: ImageVector by lazy { symbol("headset", DOME) }
    val hearing: ImageVector by lazy { symbol("hearing", TALL_ELLIPSE) }
    val bluetoothAudio: ImageVector by lazy { symbol("bluetoothAudio", UPRIGHT_HEXAGON) }
    val pause: ImageVector by lazy { symbol("pause", VERTICAL_BAR) }
    val playArrow: ImageVector by lazy { symbol("playArrow", NARROW_RIGHT) }
    @get:JvmName("PlayArrow") val PlayArrow get() = playArrow
    val playCircleFill: ImageVector by lazy { symbol("playCircleFill", HALF_RIGHT) }
    val playCircleOutline: ImageVector by lazy { symbol("playCircleOutline", CIRCLE) }
    val refresh: ImageVector by lazy { symbol("refresh", OCTAGON) }
    val replay: ImageVector by lazy { symbol("replay", HALF_LEFT) }
    val syncProblem: ImageVector by lazy { symbol("syncProblem", TRIANGLE_UP) }
    val send: ImageVector by lazy { symbol("send", TRIANGLE_RIGHT) }
    @get:JvmName("Send") val Send get() = send
    val Share: ImageVector by lazy { symbol("Share", CORNER_TOP_RIGHT) }
    val forward: ImageVector by lazy { symbol("forward", TRIANGLE_RIGHT) }
    @get:JvmName("Forward") val Forward get() = forward
    val replyOutlined: ImageVector by lazy { symbol("replyOutlined", NARROW_LEFT) }
    val link: ImageVector by lazy { symbol("link", HORIZONTAL_BAR) }
    @get:JvmName("Link") val Link get() = link
    val linkOff: ImageVector by lazy { symbol("linkOff", HORIZONTAL_BAR) }
    val attachFile: ImageVector by lazy { symbol("attachFile", TALL_ELLIPSE) }
    val accessTime: ImageVector by lazy { symbol("accessTime", OCTAGON) }
    val timerOutlined: ImageVector by lazy { symbol("timerOutlined", UPRIGHT_HEXAGON) }
    val hourglassTop: ImageVector by lazy { symbol("hourglassTop", TRIANGLE_DOWN) }
    val accountTree: ImageVector by lazy { symbol("accountTree", PENTAGON) }
    @get:JvmName("AccountTree") val AccountTree get() = accountTree
    val accountTreeOutlined: ImageVector by lazy { symbol("accountTreeOutlined", PENTAGON) }
    val lanOutlined: ImageVector by lazy { symbol("lanOutlined", HEXAGON) }
    val shieldOutlined: ImageVector by lazy { symbol("shieldOutlined", SHIELD) }
    val safety: ImageVector by lazy { symbol("safety", SHIELD) }
    val adminPanelSettingsOutlined: ImageVector by lazy { symbol("adminPanelSettingsOutlined", HEXAGON) }
    val verifiedUserOutlined: ImageVector by lazy { symbol("verifiedUserOutlined", OCTAGON) }
    @get:JvmName("VerifiedUserOutlined") val VerifiedUserOutlined get() = verifiedUserOutlined
    val privacyTipOutlined: ImageVector by lazy { symbol("privacyTipOutlined", DIAMOND) }
    val vpnLock: ImageVector by lazy { symbol("vpnLock", SHIELD) }
    val alternateEmail: ImageVector by lazy { symbol("alternateEmail", CIRCLE) }
    @get:JvmName("AlternateEmail") val AlternateEmail get() = alternateEmail
    val archive: ImageVector by lazy { symbol("archive", BOWL) }
    val archiveOutlined: ImageVector by lazy { symbol("archiveOutlined", HALF_RIGHT) }
    val unarchive: ImageVector by lazy { symbol("unarchive", TRIANGLE_UP) }
    val autoDeleteOutlined: ImageVector by lazy { symbol("autoDeleteOutlined", TRAPEZOID_DOWN) }
    val badgeOutlined: ImageVector by lazy { symbol("badgeOutlined", WIDE_RECT) }
    val block: ImageVector by lazy { symbol("block", OCTAGON) }
    val brokenImageOutlined: ImageVector by lazy { symbol("brokenImageOutlined", PARALLELOGRAM) }
    val cakeOutlined: ImageVector by lazy { symbol("cakeOutlined", DOME) }
    val calendarViewMonth: ImageVector by lazy { symbol("calendarViewMonth", ROUNDED_SQUARE) }
    @get:JvmName("CalendarViewMonth") val CalendarViewMonth get() = calendarViewMonth
    val event: ImageVector by lazy { symbol("event", SQUARE) }
    @get:JvmName("Event") val Event get() = event
    val eventOutlined: ImageVector by lazy { symbol("eventOutlined", ROUNDED_SQUARE) }
    val eventAvailableOutlined: ImageVector by lazy { symbol("eventAvailableOutlined", SQUARE) }
    val eventNoteOutlined: ImageVector by lazy { symbol("eventNoteOutlined", SQUARE) }
    val chat: ImageVector by lazy { symbol("chat", WIDE_ELLIPSE) }
    val chatBubbleOutline: ImageVector by lazy { symbol("chatBubbleOutline", WIDE_ELLIPSE) }
    @get:JvmName("ChatBubbleOutline") val ChatBubbleOutline get() = chatBubbleOutline
    val markChatRead: ImageVector by lazy { symbol("markChatRead", WIDE_ELLIPSE) }
    val markChatUnread: ImageVector by lazy { symbol("markChatUnread", LENS) }
    val modeCommentOutlined: ImageVector by lazy { symbol("modeCommentOutlined", WIDE_ELLIPSE) }
    @get:JvmName("ModeCommentOutlined") val ModeCommentOutlined get() = modeCommentOutlined
    val Forum: ImageVector by lazy { symbol("Forum", WIDE_ELLIPSE) }
    val forumOutlined: ImageVector by lazy { symbol("forumOutlined", WIDE_ELLIPSE) }
    @get:JvmName("ForumOutlined") val ForumOutlined get() = forumOutlined
    val photoCamera: ImageVector by lazy { symbol("photoCamera", ROUNDED_SQUARE) }
    @get:JvmName("PhotoCamera") val PhotoCamera get() = photoCamera
    val photoCameraOutlined: ImageVector by lazy { symbol("photoCameraOutlined", ROUNDED_SQUARE) }
    val cameraswitch: ImageVector by lazy { symbol("cameraswitch", HEXAGON) }
    val computerOutlined: ImageVector by lazy { symbol("computerOutlined", WIDE_RECT) }
    val devicesOutlined: ImageVector by lazy { symbol("devicesOutlined", TALL_RECT) }
    val contactsOutlined: ImageVector by lazy { symbol("contactsOutlined", PENTAGON) }
    val copyAllOutlined: ImageVector by lazy { symbol("copyAllOutlined", SQUARE) }
    val darkModeOutlined: ImageVector by lazy { symbol("darkModeOutlined", HALF_LEFT) }
    val lightModeOutlined: ImageVector by lazy { symbol("lightModeOutlined", CIRCLE) }
    val lightbulbOutline: ImageVector by lazy { symbol("lightbulbOutline", PIN) }
    val Delete: ImageVector by lazy { symbol("Delete", TRAPEZOID_DOWN) }
    val deleteOutline: ImageVector by lazy { symbol("deleteOutline", TRAPEZOID_DOWN) }
    @get:JvmName("DeleteOutline") val DeleteOutline get() = deleteOutline
    val deleteForever: ImageVector by lazy { symbol("deleteForever", TRAPEZOID_DOWN) }
    val descriptionOutlined: ImageVector by lazy { symbol("descriptionOutlined", BOWL) }
    val insertDriveFileOutlined: ImageVector by lazy { symbol("insertDriveFileOutlined", CORNER_TOP_LEFT) }
    val dns: ImageVector by lazy { symbol("dns", WIDE_RECT) }
    val dnsOutlined: ImageVector by lazy { symbol("dnsOutlined", WIDE_RECT) }
    val dynamicFeed: ImageVector by lazy { symbol("dynamicFeed", SQUARE) }
    val edit: ImageVector by lazy { symbol("edit", PARALLELOGRAM) }
    @get:JvmName("Edit") val Edit get() = edit
    val editOutlined: ImageVector by lazy { symbol("editOutlined", PARALLELOGRAM) }
    val editSquare: ImageVector by lazy { symbol("editSquare", SMALL_SQUARE) }
    @get:JvmName("EditSquare") val EditSquare get() = editSquare
    val emojiEmotionsOutlined: ImageVector by lazy { symbol("emojiEmotionsOutlined", CIRCLE) }
    val sentimentDissatisfied: ImageVector by lazy { symbol("sentimentDissatisfied", CIRCLE) }
    val errorOutline: ImageVector by lazy { symbol("errorOutline", TRIANGLE_UP) }
    @get:JvmName("ErrorOutline") val ErrorOutline get() = errorOutline
    val priorityHigh: ImageVector by lazy { symbol("priorityHigh", VERTICAL_BAR) }
    val infoOutline: ImageVector by lazy { symbol("infoOutline", VERTICAL_PILL) }
    val helpOutline: ImageVector by lazy { symbol("helpOutline", DOT) }
    val favorite: ImageVector by lazy { symbol("favorite", STAR) }
    @get:JvmName("Favorite") val Favorite get() = favorite
    val favoriteBorder: ImageVector by lazy { symbol("favoriteBorder", PENTAGON) }
    @get:JvmName("FavoriteBorder") val FavoriteBorder get() = favoriteBorder
    val Flag: ImageVector by lazy { symbol("Flag", PARALLELOGRAM) }
    val flashlightOn: ImageVector by lazy { symbol("flashlightOn", TRAPEZOID_DOWN) }
    val flashlightOff: ImageVector by lazy { symbol("flashlightOff", TRAPEZOID) }
    val formatSize: ImageVector by lazy { symbol("formatSize", HORIZONTAL_BAR) }
    val title: ImageVector by lazy { symbol("title", HORIZONTAL_BAR) }
    val fullscreen: ImageVector by lazy { symbol("fullscreen", SQUARE) }
    val gridView: ImageVector by lazy { symbol("gridView", SQUARE) }
    val viewDayOutlined: ImageVector by lazy { symbol("viewDayOutlined", HORIZONTAL_BAR) }
    val person: ImageVector by lazy { symbol("person", DOME) }
    val personOutline: ImageVector by lazy { symbol("personOutline", BOWL) }
    val personAddAlt1: ImageVector by lazy { symbol("personAddAlt1", UPRIGHT_HEXAGON) }
    @get:JvmName("PersonAddAlt1") val PersonAddAlt1 get() = personAddAlt1
    val group: ImageVector by lazy { symbol("group", DOME) }
    @get:JvmName("Group") val Group get() = group
    val groups: ImageVector by lazy { symbol("groups", BOWL) }
    val groupsOutlined: ImageVector by lazy { symbol("groupsOutlined", WIDE_ELLIPSE) }
    @get:JvmName("GroupsOutlined") val GroupsOutlined get() = groupsOutlined
    val familyRestroomOutlined: ImageVector by lazy { symbol("familyRestroomOutlined", DOME) }
    val wcOutlined: ImageVector by lazy { symbol("wcOutlined", TALL_ELLIPSE) }
    val HowToVote: ImageVector by lazy { symbol("HowToVote", TRAPEZOID_DOWN) }
    val HowToVoteOutlined: ImageVector by lazy { symbol("HowToVoteOutlined", SQUARE) }
    val ImageOutlined: ImageVector by lazy { symbol("ImageOutlined", SQUARE) }
    val landscapeOutlined: ImageVector by lazy { symbol("landscapeOutlined", DOME) }
    val photoLibraryOutlined: ImageVector by lazy { symbol("photoLibraryOutlined", SQUARE) }
    val videoLibraryOutlined: ImageVector by lazy { symbol("videoLibraryOutlined", WIDE_RECT) }
    val inventory2Outlined: ImageVector by lazy { symbol("inventory2Outlined", TRAPEZOID_DOWN) }
    @get:JvmName("Inventory2Outlined") val Inventory2Outlined get() = inventory2Outlined
    val keyboard: ImageVector by lazy { symbol("keyboard", HORIZONTAL_PILL) }
    val lockOutline: ImageVector by lazy { symbol("lockOutline", SMALL_SQUARE) }
    @get:JvmName("LockOutline") val LockOutline get() = lockOutline
    val logout: ImageVector by lazy { symbol("logout", CORNER_TOP_RIGHT) }
    val moreHoriz: ImageVector by lazy { symbol("moreHoriz", HORIZONTAL_PILL) }
    @get:JvmName("MoreHoriz") val MoreHoriz get() = moreHoriz
    val moreVert: ImageVector by lazy { symbol("moreVert", VERTICAL_PILL) }
    @get:JvmName("MoreVert") val MoreVert get() = moreVert
    val networkCheck: ImageVector by lazy { symbol("networkCheck", DOME) }
    val newspaper: ImageVector by lazy { symbol("newspaper", TALL_RECT) }
    val notificationsOutlined: ImageVector by lazy { symbol("notificationsOutlined", TRAPEZOID) }
    val notificationsActiveOutlined: ImageVector by lazy { symbol("notificationsActiveOutlined", TRAPEZOID) }
    val notificationsOffOutlined: ImageVector by lazy { symbol("notificationsOffOutlined", SMALL_SQUARE) }
    val paletteOutlined: ImageVector by lazy { symbol("paletteOutlined", CIRCLE) }
    val parkOutlined: ImageVector by lazy { symbol("parkOutlined", TRIANGLE_UP) }
    val place: ImageVector by lazy { symbol("place", PIN) }
    val placeOutlined: ImageVector by lazy { symbol("placeOutlined", PIN) }
    val pushPin: ImageVector by lazy { symbol("pushPin", TRIANGLE_DOWN) }
    val pushPinOutlined: ImageVector by lazy { symbol("pushPinOutlined", PIN) }
    val qrCodeScanner: ImageVector by lazy { symbol("qrCodeScanner", SQUARE) }
    @get:JvmName("QrCodeScanner") val QrCodeScanner get() = qrCodeScanner
    val screenShare: ImageVector by lazy { symbol("screenShare", TALL_RECT) }
    val settingsOutlined: ImageVector by lazy { symbol("settingsOutlined", OCTAGON) }
    val signalCellularAlt: ImageVector by lazy { symbol("signalCellularAlt", CORNER_BOTTOM_RIGHT) }
    val signalCellularOff: ImageVector by lazy { symbol("signalCellularOff", CORNER_BOTTOM_RIGHT) }
    val wifi: ImageVector by lazy { symbol("wifi", TRIANGLE_DOWN) }
    val signalWifiOff: ImageVector by lazy { symbol("signalWifiOff", FAN) }
    val cloudQueue: ImageVector by lazy { symbol("cloudQueue", WIDE_ELLIPSE) }
    val cloudOff: ImageVector by lazy { symbol("cloudOff", WIDE_ELLIPSE) }
    @get:JvmName("CloudOff") val CloudOff get() = cloudOff
    val star: ImageVector by lazy { symbol("star", STAR) }
    val Verified: ImageVector by lazy { symbol("Verified", STAR) }
    val Crown: ImageVector by lazy { symbol("Crown", TRAPEZOID) }
    val Tag: ImageVector by lazy { symbol("Tag", HEXAGON) }
    val treeLiving: ImageVector by lazy { symbol("treeLiving", TRIANGLE_UP) }
    val treeShared: ImageVector by lazy { symbol("treeShared", PENTAGON) }
    val upload: ImageVector by lazy { symbol("upload", TRIANGLE_UP) }
    val systemUpdateOutlined: ImageVector by lazy { symbol("systemUpdateOutlined", TRIANGLE_DOWN) }
    val visibility: ImageVector by lazy { symbol("visibility", LENS) }
    @get:JvmName("Visibility") val Visibility get() = visibility
    val visibilityOutlined: ImageVector by lazy { symbol("visibilityOutlined", LENS) }
    @get:JvmName("VisibilityOutlined") val VisibilityOutlined get() = visibilityOutlined
    val visibilityOff: ImageVector by lazy { symbol("visibilityOff", HORIZONTAL_BAR) }
    @get:JvmName("VisibilityOff") val VisibilityOff get() = visibilityOff
    val back get() = arrowBack
    val clear get() = close
    val plus get() = add
    val done get() = check
    val circleOutlined get() = radioButtonUnchecked
    val phoneOutlined get() = call
    val cameraCall get() = videocam
    val schedule get() = accessTime
    @get:JvmName("Schedule") val Schedule get() = accessTime
    val cameraAlt get() = photoCamera
    val cameraswitchOutlined get() = cameraswitch
    val favoriteOutline get() = favoriteBorder
    val photoOutlined get() = ImageOutlined
    val wifiOff get() = signalWifiOff
    @get:JvmName("WifiOff") val WifiOff get() = signalWifiOff
}

/** A circle. */
private const val CIRCLE = "M120 -480A360 360 0 1 1 840 -480A360 360 0 1 1 120 -480Z"

/** A small circle. */
private const val DOT = "M280 -480A200 200 0 1 1 680 -480A200 200 0 1 1 280 -480Z"

/** A square. */
private const val SQUARE = "M160 -800L800 -800L800 -160L160 -160Z"

/** A rounded square. */
private const val ROUNDED_SQUARE = "M280 -840L680 -840A160 160 0 0 1 840 -680L840 -280A160 160 0 0 1 680 -120L280 -120A160 160 0 0 1 120 -280L120 -680A160 160 0 0 1 280 -840Z"

/** A small square. */
private const val SMALL_SQUARE = "M300 -660L660 -660L660 -300L300 -300Z"

/** A triangle pointing up. */
private const val TRIANGLE_UP = "M480 -830L860 -150L100 -150Z"

/** A triangle pointing down. */
private const val TRIANGLE_DOWN = "M100 -810L860 -810L480 -130Z"

/** A triangle pointing left. */
private const val TRIANGLE_LEFT = "M130 -480L810 -860L810 -100Z"

/** A triangle pointing right. */
private const val TRIANGLE_RIGHT = "M830 -480L150 -100L150 -860Z"

/** A narrow triangle pointing down. */
private const val NARROW_DOWN = "M180 -640L780 -640L480 -320Z"

/** A narrow triangle pointing left. */
private const val NARROW_LEFT = "M320 -480L640 -780L640 -180Z"

/** A narrow triangle pointing right. */
private const val NARROW_RIGHT = "M640 -480L320 -180L320 -780Z"

/** A diamond. */
private const val DIAMOND = "M480 -860L860 -480L480 -100L100 -480Z"

/** A horizontal bar. */
private const val HORIZONTAL_BAR = "M100 -580L860 -580L860 -380L100 -380Z"

/** A vertical bar. */
private const val VERTICAL_BAR = "M380 -860L580 -860L580 -100L380 -100Z"

/** A horizontal pill. */
private const val HORIZONTAL_PILL = "M260 -640L700 -640A160 160 0 0 1 700 -320L260 -320A160 160 0 0 1 260 -640Z"

/** A vertical pill. */
private const val VERTICAL_PILL = "M640 -700L640 -260A160 160 0 0 1 320 -260L320 -700A160 160 0 0 1 640 -700Z"

/** A half-disc, flat side down. */
private const val DOME = "M120 -300A360 360 0 0 1 840 -300Z"

/** A half-disc, flat side up. */
private const val BOWL = "M840 -660A360 360 0 0 1 120 -660Z"

/** A half-disc bulging left. */
private const val HALF_LEFT = "M660 -120A360 360 0 0 1 660 -840Z"

/** A half-disc bulging right. */
private const val HALF_RIGHT = "M300 -840A360 360 0 0 1 300 -120Z"

/** A pentagon. */
private const val PENTAGON = "M480 -860L869.9 -576.7L721 -118.3L239 -118.3L90.1 -576.7Z"

/** A shield (a pentagon pointing down). */
private const val SHIELD = "M160 -840L800 -840L800 -440L480 -100L160 -440Z"

/** A hexagon. */
private const val HEXAGON = "M880 -480L680 -133.6L280 -133.6L80 -480L280 -826.4L680 -826.4Z"

/** An upright hexagon. */
private const val UPRIGHT_HEXAGON = "M480 -880L826.4 -680L826.4 -280L480 -80L133.6 -280L133.6 -680Z"

/** An octagon. */
private const val OCTAGON = "M840.3 -330.8L629.2 -119.7L330.8 -119.7L119.7 -330.8L119.7 -629.2L330.8 -840.3L629.2 -840.3L840.3 -629.2Z"

/** A five-pointed star. */
private const val STAR = "M480 -880L582.9 -591.6L889 -582.9L646.4 -395.9L732.7 -102.1L480 -275L227.3 -102.1L313.6 -395.9L71 -582.9L377.1 -591.6Z"

/** A wide ellipse. */
private const val WIDE_ELLIPSE = "M100 -480A380 240 0 1 1 860 -480A380 240 0 1 1 100 -480Z"

/** A tall ellipse. */
private const val TALL_ELLIPSE = "M240 -480A240 380 0 1 1 720 -480A240 380 0 1 1 240 -480Z"

/** A parallelogram. */
private const val PARALLELOGRAM = "M320 -760L860 -760L640 -200L100 -200Z"

/** A trapezoid, wide side down. */
private const val TRAPEZOID = "M300 -760L660 -760L860 -200L100 -200Z"

/** A trapezoid, wide side up. */
private const val TRAPEZOID_DOWN = "M100 -760L860 -760L660 -200L300 -200Z"

/** A drop pointing down. */
private const val PIN = "M480 -80L248 -423.2A280 280 0 1 1 712 -423.2Z"

/** A quarter-disc pointing down. */
private const val FAN = "M480 -140L55.7 -564.3A600 600 0 0 1 904.3 -564.3Z"

/** A wide rectangle. */
private const val WIDE_RECT = "M100 -720L860 -720L860 -240L100 -240Z"

/** A tall rectangle. */
private const val TALL_RECT = "M240 -860L720 -860L720 -100L240 -100Z"

/** A right triangle cornered top right. */
private const val CORNER_TOP_RIGHT = "M160 -800L800 -800L800 -160Z"

/** A right triangle cornered bottom left. */
private const val CORNER_BOTTOM_LEFT = "M160 -800L800 -160L160 -160Z"

/** A right triangle cornered bottom right. */
private const val CORNER_BOTTOM_RIGHT = "M800 -800L800 -160L160 -160Z"

/** A right triangle cornered top left. */
private const val CORNER_TOP_LEFT = "M160 -800L800 -800L160 -160Z"

/** A lens. */
private const val LENS = "M80 -480A453.3 453.3 0 0 1 880 -480A453.3 453.3 0 0 1 80 -480Z"

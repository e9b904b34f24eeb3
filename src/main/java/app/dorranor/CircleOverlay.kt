package app.dorranor

// palette shared by the overlay views
internal val PINK = 0xFFC8FF2E.toInt()
/**
 * These and PINK are opaque, which mix() assumes, since it drops alpha.
 */
internal val ROSE = 0xFFDCFF7A.toInt()
internal val LAV = 0xFFF1FFD0.toInt()
internal val PEACH = 0xFFE6FF9E.toInt()
internal val DEEP_PINK = 0xFF121212.toInt()
internal val SLATE = 0xFF2F3545.toInt()
internal val SLATE_MUTE = 0xFF7A8091.toInt()

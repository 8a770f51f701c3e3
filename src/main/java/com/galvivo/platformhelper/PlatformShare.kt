package com.galvivo.platformhelper

import android.net.Uri

/** What PlatformHelper.share hands to the share sheet: a text and, where given, media by Uri. */
class PlatformShare @JvmOverloads constructor(val text: String, val media: List<Uri> = emptyList())

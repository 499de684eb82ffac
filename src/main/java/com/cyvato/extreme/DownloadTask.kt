package com.cyvato.extreme

/** One download of the queue. total is -1 while the size is unknown; speed is in bytes per second. */
data class DownloadTask(
    val id: String,
    val title: String,
    val poster: String,
    val url: String,
    val category: String,
    val isSeries: Boolean,
    val filePath: String,
    val downloaded: Long = 0L,
    val total: Long = -1L,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val error: String = "",
    val validator: String = "",
    val speed: Long = 0L,
    val seasonCount: Int = 0,
    val episodeCount: Int = 0,
) {
    /** Whole percent downloaded, 0 while the size is unknown. */
    val progress: Int get() = if (total > 0L) (downloaded * 100L / total).toInt() else 0

    /** For example "45% • 120 MB"; blank while the size is unknown. */
    val description: String get() = if (total > 0L) "$progress% • ${total / 1_000_000L} MB" else ""
}

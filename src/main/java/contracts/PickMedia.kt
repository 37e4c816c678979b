package contracts

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore

/** The photo picker's intent for one media type. */
class PickMedia {
    class VideoOnly(@JvmField val mimeType: String) {
        companion object {
            @JvmField val instance = VideoOnly("video/*")
        }
    }

    fun createIntent(context: Context, request: requests.MediaRequest): Intent =
        Intent(if (Build.VERSION.SDK_INT >= 33) MediaStore.ACTION_PICK_IMAGES else Intent.ACTION_OPEN_DOCUMENT)
            .setType(request.mediaType.mimeType)
}

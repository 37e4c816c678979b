/*
 * Message types for the picker channel, and the callback that turns a pick's outcome into a reply
 * list.
 */
package picker

object PickerApi {
    interface HostApi

    enum class SourceType { CAMERA, GALLERY }

    enum class SourceCamera { REAR, FRONT }

    class SourceSpec(@JvmField val type: SourceType, @JvmField val camera: SourceCamera?)

    class ImageOptions(@JvmField val maxWidth: Double?, @JvmField val maxHeight: Double?, @JvmField val quality: Long)

    class VideoOptions

    class GeneralOptions(@JvmField val allowMultiple: Boolean, @JvmField val usePhotoPicker: Boolean)

    /**
     * code becomes the first reply entry, so the Dart side sees values such as already_active.
     */
    class PickerError(@JvmField val code: String, message: String?) : RuntimeException(message)
}

/** Answers [reply] with the picked paths, or with the error (a [PickerApi.PickerError] keeps its code). */
class VideoReplyCallback(private val wrapped: ArrayList<Any?>, private val reply: messages.Reply) {
    fun success(paths: List<String>) {
        // With an empty wrapped list, paths [p] give the reply [[p]], and no path gives [[]].
        wrapped.add(0, paths)
        reply.send(wrapped)
    }

    /**
     * Any other error gets its class name, message and cause from the shared error list.
     */
    fun error(e: Throwable) = reply.send(
        if (e is PickerApi.PickerError) arrayListOf(e.code, e.message, null) else errors.ErrorLists.wrapError(e))
}

class PickerPlugin : PickerApi.HostApi {
    /** Set while an activity is attached. */
    @JvmField var delegate: PickerDelegate? = null

    fun getActiveDelegate() = delegate
}

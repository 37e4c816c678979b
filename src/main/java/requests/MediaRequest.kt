package requests

class MediaRequest {
    lateinit var mediaType: contracts.PickMedia.VideoOnly
}

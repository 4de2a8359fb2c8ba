package expo.modules.audioplaybackcapture

/**
 * Request code kept distinct so this result can be told apart.
 */
const val CAPTURE_REQUEST_CODE = 9821

/*
 * Diagnostic frame sizes and rotation, starting at 0; CaptureTask returns them in its success
 * result.
 */
package uts.sdk.modules.ffmpegVideoEditor

class FrameDiagInfo {
	var frameW: Number = 0
	var frameH: Number = 0
	var rotation: Number = 0
	var encodedW: Number = 0
	var encodedH: Number = 0
}

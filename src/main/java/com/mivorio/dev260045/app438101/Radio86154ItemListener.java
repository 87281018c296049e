package com.mivorio.dev260045.app438101;

/**
 * Simple AudioResolver.ItemListener that stores the stream error message
 * for the error codes -3 and -1 in the radio variable streamErrorMessage.
 */
final class Radio86154ItemListener implements AudioResolver.ItemListener {
  final Radio86154 radio;
  
  final AudioItem item;

  Radio86154ItemListener(Radio86154 paramRadio, AudioItem paramAudioItem) {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStreamStats(StreamStats paramStreamStats) {
    this.radio.handleStreamStats(this.item, paramStreamStats);
  }

  @Override
  public final void onStreamError(String paramString, int paramInt) {
    // Only codes -3 and -1 record a message; other codes are ignored and leave any earlier message
    // in place.
    switch (paramInt) {
    default:
    	break;
   
    case -3:
    case -1:
      // This overwrites the previous message, so the radio keeps only the latest one.
      this.radio.streamErrorMessage = paramString;
      break;
    }
  }
}

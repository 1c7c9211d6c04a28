package com.branoro.vitalsign.audio;

/**
 * Receives the alarm code of each cancellation along with the three IDs given.
 */
public interface IAudioAlarmControllable {

  /**
   * Called when an audio alarm is cancelled from its queue.
   */
  void onAudioQueueCancelEvent(int FID, int NID, int RID, int alarmCode);
}

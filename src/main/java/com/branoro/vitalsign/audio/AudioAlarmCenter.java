package com.branoro.vitalsign.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Audio alarm playback manager using {@link MediaPlayer} with sound resource IDs.
 * Supports 3 alarm levels with looping playback and priority-based interruption.
 *
 * <p>Integer levels:</p>
 * <ul>
 *   <li>{@link #LEVEL_POWER_HI} (1) — LowBat, LeadOff, Disconnect</li>
 *   <li>{@link #LEVEL_CARDIO_MED} (2) — alarm codes 1xxxx</li>
 *   <li>{@link #LEVEL_CARDIO_HI} (3) — alarm codes 3xxxx</li>
 * </ul>
 *
 * <p>Sound resources are registered via {@link #setSoundResources(int, int, int)}
 * before calling {@link #invokeAudio()}.</p>
 */
public class AudioAlarmCenter {

	private static final String TAG = "AudioAlarmCenter";

	// Alarm level constants (Integer for switch-case)
	public static final int LEVEL_CARDIO_HI  = 3;
	public static final int LEVEL_CARDIO_MED = 2;
	public static final int LEVEL_POWER_HI   = 1;

	/**
	 * Same values as the power codes in AudioEventCollector; each has class 4 under code / 10000.
	 */
	private static final int OPERATION_NOBAT = 41000;
	private static final int OPERATION_LEADOFF = 42000;
	private static final int OPERATION_DISCONN_SGNFC = 47000;

	// --- Instance fields ---
	private final ReentrantLock mLock = new ReentrantLock();
	private final Map<String, AlarmItem> mMapUserItems = new HashMap<String, AlarmItem>();
	private final int mLatchLeadOff;
	private final int mLatchDisconn;

	private final Context mContext;
	private MediaPlayer mPlayerCardioHi  = null;
	private MediaPlayer mPlayerCardioMed = null;
	private MediaPlayer mPlayerPowerHi   = null;
	/**
	 * 0 means silence; playAlarm compares against this so a looping sound is not restarted.
	 */
	private int mPrevPlay = 0;  // nothing playing

	/**
	 * Constructs with latch settings and application context.
	 *
	 * @param context      application context (for MediaPlayer creation)
	 * @param latchLeadOff  leadoff latch type
	 * @param latchDisconn  disconnect significant latch type
	 */
	public AudioAlarmCenter(Context context, int latchLeadOff, int latchDisconn) {
		// Only the application context is kept, so the players do not hold a shorter-lived
		// context.
		mContext = context.getApplicationContext();
		mLatchLeadOff  = latchLeadOff;
		mLatchDisconn  = latchDisconn;
	}

	/**
	 * Constructs with default latch settings (no latch).
	 *
	 * @param context application context (for MediaPlayer creation)
	 */
	public AudioAlarmCenter(Context context) {
		this(context, 0, 0);
	}

	/**
	 * Sets the sound resource IDs for each alarm level.
	 * Creates and prepares {@link MediaPlayer} instances configured for looping.
	 * Previous players are released automatically.
	 *
	 * @param cardioHiResId  resource ID for HIGH cardio alarm sound
	 * @param cardioMedResId resource ID for MEDIUM cardio alarm sound
	 * @param powerHiResId   resource ID for HIGH power alarm sound
	 */
	public void setSoundResources(int cardioHiResId, int cardioMedResId, int powerHiResId) {
		releasePlayers();

		mPlayerCardioHi  = createLoopingPlayer(cardioHiResId);
		mPlayerCardioMed = createLoopingPlayer(cardioMedResId);
		mPlayerPowerHi   = createLoopingPlayer(powerHiResId);
	}

	private MediaPlayer createLoopingPlayer(int resId) {
		// A zero ID leaves that level without a player; selecting that level then only stops the
		// others.
		if (resId == 0) return null;
		try {
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			MediaPlayer mp = MediaPlayer.create(mContext, resId,
				new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_ALARM)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build(),
				am.generateAudioSessionId());
			if (mp == null) {
				Log.w(TAG, "MediaPlayer.create returned null for resId=" + resId);
				return null;
			}
			// Looping keeps the alarm sounding until playAlarm switches to another level or to 0.
			mp.setLooping(true);
			return mp;
		} catch (Exception e) {
			Log.e(TAG, "Failed to create MediaPlayer for resId=" + resId, e);
			return null;
		}
	}

	/**
	 * Adds a user to the audio alarm managed queue.
	 * @param uniqueKey device key
	 */
	public void addUser(String uniqueKey) {
		mLock.lock();
		try {
			// Adding an existing key keeps its current item instead of resetting it.
			if (!mMapUserItems.containsKey(uniqueKey)) {
				mMapUserItems.put(uniqueKey, new AlarmItem());
				Log.v(TAG, "addUser: " + uniqueKey);
			}
		}
		finally {
			mLock.unlock();
		}
	}

	/**
	 * Removes a user from the audio alarm managed queue.
	 * @param uniqueKey device key
	 */
	public void removeUser(String uniqueKey) {
		mLock.lock();
		try {
			mMapUserItems.remove(uniqueKey);
			Log.v(TAG, "removeUser: " + uniqueKey);
		}
		finally {
			mLock.unlock();
		}
	}

	/**
	 * Clear all users and stops any playing alarm.
	 */
	public void clearAllUsers() {
		mLock.lock();
		try {
			mMapUserItems.clear();
		}
		finally {
			mLock.unlock();
		}
		// Called after the lock is released; playAlarm synchronizes on the instance, not on mLock.
		playAlarm(0);
	}

	/**
	 * Update alarm info of an already added user.
	 * @param uniqueKey device key
	 * @param item The alarm item containing level and codes
	 */
	public void updateUserItem(String uniqueKey, AlarmItem item) {
		mLock.lock();
		try {
			// Keys never added are ignored. The item is stored by reference, so later edits by the
			// caller show up in the next invokeAudio.
			if (mMapUserItems.containsKey(uniqueKey)) {
				mMapUserItems.put(uniqueKey, item);
			}
		}
		finally {
			mLock.unlock();
		}
	}

	public void updateUserConnState(String uniqueKey, int connState) {
		mLock.lock();
		try {
			AlarmItem item = mMapUserItems.get(uniqueKey);
			if (item != null) {
				item.connState = connState;
			}
		}
		finally {
			mLock.unlock();
		}
	}

	/**
	 * Plays appropriate alarm audio.
	 *
	 * Aggregates alarm codes across all managed users into three counts:
	 *   cntCardioHi   : alarm codes 3xxxx
	 *   cntCardioMed  : alarm codes 1xxxx
	 *   cntPowerHi    : power alarms (4xxxx)
	 * The highest-priority non-zero level wins.
	 */
	public void invokeAudio() {
		int cntCardioHi  = 0;
		int cntCardioMed = 0;
		int cntPowerHi   = 0;

		mLock.lock();
		try {
			for (AlarmItem item : mMapUserItems.values()) {
				// Disconnected users are skipped unless disconnect is latched
				if (mLatchDisconn != 0 || item.connState != 0) {
					for (Integer almCode : item.codes) {
						// The class is code / 10000. For example, 32101 gives 3, 12101 gives 1 and
						// 41000 gives 4.
						if ((almCode / 10000) == 3) cntCardioHi++;
						else if ((almCode / 10000) == 1) cntCardioMed++;
						else if ((almCode / 10000) == 4) {
							// NoBat and LeadOff count only when connState is exactly 1, not merely
							// non-zero.
							if (almCode == OPERATION_NOBAT && item.connState == 1) {
								cntPowerHi++;
							}
							if (mLatchLeadOff != 0 && almCode == OPERATION_LEADOFF && item.connState == 1) {
								cntPowerHi++;
							}
							// Disconnect counts even with connState 0, because the latch admitted
							// this user above.
							if (mLatchDisconn != 0 && almCode == OPERATION_DISCONN_SGNFC) {
								cntPowerHi++;
							}
						}
					}
				}
			}
		}
		finally {
			mLock.unlock();
		}

		// Highest priority wins — separate mutually exclusive levels
		int dataToPlay = 0;  // nothing to play
		// For example, one 3xxxx code plus five power codes still plays LEVEL_CARDIO_HI.
		if (cntCardioHi > 0)
			dataToPlay = LEVEL_CARDIO_HI;
		else if (cntCardioMed > 0)
			dataToPlay = LEVEL_CARDIO_MED;
		else if (cntPowerHi > 0)
			dataToPlay = LEVEL_POWER_HI;

		playAlarm(dataToPlay);
	}

	private synchronized void playAlarm(int play) {
		// If the level is unchanged this returns early, so a looping sound is not cut and
		// restarted on each call.
		if (play == mPrevPlay) return;

		// At most one player sounds at a time.
		stopAll();

		MediaPlayer next = null;
		switch (play) {
			case LEVEL_POWER_HI:   next = mPlayerPowerHi; break;
			case LEVEL_CARDIO_MED: next = mPlayerCardioMed; break;
			case LEVEL_CARDIO_HI:  next = mPlayerCardioHi; break;
		}

		if (next != null) {
			try {
				next.start();
			} catch (Exception e) {
				Log.e(TAG, "MediaPlayer.start() failed for level=" + play, e);
			}
		}
		// This is recorded even when there is no player or start failed, so the same level is not
		// retried until the level changes.
		mPrevPlay = play;
		Log.v(TAG, "playAlarm: level=" + play);
	}

	private void stopAll() {
		stopPlayer(mPlayerCardioHi);
		stopPlayer(mPlayerCardioMed);
		stopPlayer(mPlayerPowerHi);
	}

	private void stopPlayer(MediaPlayer mp) {
		if (mp == null) return;
		try {
			if (mp.isPlaying()) {
				mp.stop();
				// A stopped MediaPlayer must be prepared again before start can be called on it.
				mp.prepare();
			}
		} catch (Exception e) {
			Log.e(TAG, "stopPlayer failed", e);
		}
	}

	/**
	 * Releases all MediaPlayer resources. Call when the instance is no longer needed.
	 */
	public void release() {
		stopAll();
		releasePlayers();
	}

	private void releasePlayers() {
		releasePlayer(mPlayerCardioHi);
		releasePlayer(mPlayerCardioMed);
		releasePlayer(mPlayerPowerHi);
		mPlayerCardioHi  = null;
		mPlayerCardioMed = null;
		mPlayerPowerHi   = null;
		// Reset so that the next non-zero level starts its player instead of matching a stale
		// value.
		mPrevPlay = 0;
	}

	private void releasePlayer(MediaPlayer mp) {
		if (mp == null) return;
		try {
			if (mp.isPlaying()) mp.stop();
			mp.release();
		} catch (Exception e) {
			Log.e(TAG, "releasePlayer failed", e);
		}
	}

	/**
	 * Per-user state read by invokeAudio. Only codes and connState are read in this class.
	 */
	public static class AlarmItem {
		public int level = 0;
		public List<Integer> codes = new ArrayList<Integer>();
		public int connState = 1; // 0: disconnect, non-zero: connect
		public int eventCount = 0;
	}

	public static String getSensorKey(int NID, int RID, int BID) {
		// Each ID becomes two uppercase hex digits, so (1, 2, 255) gives "0102FF". Values above
		// 0xFF add digits.
		return String.format("%02X%02X%02X", NID, RID, BID);
	}
}

/*
 * Plays one remote media file at a time through a single reused MediaPlayer, as a bound Android
 * service, and can render video onto a TextureView. A caller binds through LocalBinder and calls
 * showNotification, which posts a foreground notification and then startPlayback. Preparation is
 * asynchronous: onPrepared records the duration, broadcasts mediaPrepared and resumes playback.
 * The flags paused and preparing and the field savedPosition are shared by pause, resume, seek,
 * the audio-focus listener and the ringing-call listener. The Wi-Fi lock and audio focus are taken
 * on resume and released on pause, stop, error or completion, and completion broadcasts a request
 * for the next track.
 */
package com.garsanex.app;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.app.NotificationCompat;

import com.garsanex.api.UserInfo;

import java.io.IOException;

public class ServiceMedia extends Service implements
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnSeekCompleteListener,
	MediaPlayer.OnInfoListener,
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnVideoSizeChangedListener {

	// Sound channel
	private static String soundChannelId = AppUtils.appTag + "_sound_channel";
	/**
	 * Static, so the channel is created once per process; it stays false before Oreo, where no
	 * channel is needed, so the check just repeats.
	 */
	private static boolean channelCreated = false;

	private final IBinder binder = new LocalBinder();
	private MediaPlayer mediaPlayer;
	/**
	 * Filled in onPrepared from MediaPlayer.getDuration, in milliseconds; resetPlaybackState sets
	 * it back to zero.
	 */
	private int duration = 0; 
	private boolean bound = false;
	private ResourceRow currentRow = null;
	/**
	 * Starts true so the first resume after preparation seeks to savedPosition, which is zero.
	 */
	private boolean paused = true;
	private int savedPosition = 0;
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * True from just before prepareAsync until onPrepared, onError or showNotification clears it;
	 * pausePlayback leaves the player alone while it is set.
	 */
	private boolean preparing = false;
	private TextureView textureView = null;
	private UserInfo userInfo = null;
	private PhoneStateListener phoneStateListener;
	/**
	 * Music stream volume saved on a transient focus loss or ducking and written back on focus
	 * gain.
	 */
	private int savedVolume = 0;
	private NotificationCompat.Builder notificationBuilder = null;
	
	class LocalBinder extends Binder {
		ServiceMedia getService() {
			return ServiceMedia.this;
		}
	}
	
	/**
	 * Asking for the file that is already loaded does not restart it; it only rebroadcasts
	 * mediaPrepared. Otherwise the existing player is reset and reused, or a new one is created,
	 * and playback starts later from onPrepared.
	 */
	private void startPlayback(ResourceRow row) {
		int fileID;
		String fileurl;
		
		if (row == null)
			return;
		
		fileID = row.getFileID();
		if (currentRow != null && currentRow.getFileID() == fileID) {
			broadcastPrepared();
			return;
		}
			
		fileurl = row.getDownloadUrl();
		
		AppUtils.log("media url=" + fileurl);
		
		if (fileurl == null || fileurl.length() == 0)
			return;
		
		// stopPlayback below clears paused again when the player is reused, so in that path
		// resumePlayback does not seek; savedPosition is still reset to zero.
		paused = true;
		savedPosition = 0;
		currentRow = row;
		
		if (mediaPlayer != null) {
			stopPlayback();
			mediaPlayer.reset();
			
			if (!AppUtils.isOreoOrLater())
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			try {
				mediaPlayer.setDataSource(fileurl);
			} catch (IOException e) {
				e.printStackTrace();
				stopPlayback();
				return;
			}
			preparing = true;
			
			try {
				// Returns at once; the work continues in onPrepared or onError, which clear
				// preparing.
				mediaPlayer.prepareAsync(); // ASYNC!!
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		
		mediaPlayer = createPlayer(fileurl);
		if (mediaPlayer != null) {
			preparing = true;

			try {
				mediaPlayer.prepareAsync(); // ASYNC!!
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * isPlaying also needs paused to be false, so a paused player is not stopped here, only
	 * unlocked and stripped of focus; paused ends up false either way.
	 */
	void stopPlayback() {
		if (isPlaying())
			mediaPlayer.stop();
		paused = false;
		releaseWifiLock();
		abandonAudioFocus();
	}
	
	/**
	 * Registers this service for every player callback. If the URL cannot be set, it stops
	 * playback and returns null, so startPlayback skips prepareAsync.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	MediaPlayer createPlayer(String fileurl) {
		MediaPlayer player = new MediaPlayer();

		// Keeps the CPU awake while the player runs with the screen off; the platform needs the
		// WAKE_LOCK permission for this.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK); 
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnPreparedListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnInfoListener(this);
		player.setOnVideoSizeChangedListener(this);
		
		if (AppUtils.isLollipopOrLater())
			player.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		
		if (!AppUtils.isOreoOrLater())
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		try {
			player.setDataSource(fileurl);
		} catch (IOException e) {
			e.printStackTrace();
			stopPlayback();
			return null;
		}
		return player;
	}
	
	/**
	 * The lock is not reference counted, so repeated acquires still count as one hold; it stays
	 * null until onBind has created it.
	 */
	private void acquireWifiLock() {
		if (wifiLock != null)
			wifiLock.acquire();
	}
	
	private void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}

	/**
	 * Created lazily on first bind. With reference counting off (next lines), a single release
	 * frees it however many times it was acquired.
	 */
	void createWifiLock() {
		if (wifiLock == null) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm == null)
				return;

			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.garsanex.app.mediaWifiLock");
			wifiLock.setReferenceCounted(false);
		}
	}
	
	/**
	 * Returns true when no AudioManager is available so playback can go ahead. A delayed grant is
	 * not AUDIOFOCUS_REQUEST_GRANTED, so it returns false and resumePlayback does not start.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private boolean requestAudioFocus() {
		int result;
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		if (am == null)
			return true;

		if (AppUtils.isOreoOrLater()) {
			AudioAttributes attrs = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
			AudioFocusRequest focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(attrs)
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(false)
					.setOnAudioFocusChangeListener(audioFocusListener).build();
			result = am.requestAudioFocus(focusReq);
		} else {
			result = am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			return false;
		
		return true;
	}

	/**
	 * Mirrors requestAudioFocus, using the request object on Oreo and later and the listener alone
	 * before that.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void abandonAudioFocus() {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		if (am == null)
			return;

		if (AppUtils.isOreoOrLater()) {
			AudioAttributes attrs = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
			AudioFocusRequest focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(attrs)
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(false)
					.setOnAudioFocusChangeListener(audioFocusListener).build();
			am.abandonAudioFocusRequest(focusReq);
		} else {
			am.abandonAudioFocus(audioFocusListener);
		}
	}

	ResourceRow getCurrentRow() {
		return currentRow;
	}
	
	/**
	 * Letterboxes the video inside the view, keeping its aspect ratio. Example: a 1080x1920 view
	 * and 1920x1080 video give a ratio of 0.5625 and tmpVH 607; the view is taller, so the result
	 * is 1080x607, scaled 1.0 by 607/1920 and moved down 656 pixels.
	 */
	private void fitVideoToView(int videoWidth, int videoHeight) {
		int viewWidth = textureView.getWidth();
		int viewHeight = textureView.getHeight();
		int newVW, newVH;
		int pxW, pxH;
		
		double vidRatio = (double)videoHeight / videoWidth;
		int tmpVH = (int)(viewWidth * vidRatio);
		
		if (viewHeight > tmpVH) {
			newVW = viewWidth; 
			newVH = tmpVH;
		} else {
			newVH = viewHeight;
			newVW = (int) ((double)viewHeight / vidRatio);
		}
		
		pxW = (viewWidth - newVW) / 2;
		pxH = (viewHeight - newVH) / 2;
		
		Matrix txform = new Matrix();
		
		textureView.getTransform(txform);
		// setScale replaces the whole matrix, so the transform read just above is discarded; the
		// scale is relative to the view because TextureView stretches its content to fill it.
		txform.setScale((float)newVW / viewWidth, (float)newVH / viewHeight);
		txform.postTranslate(pxW, pxH);
		textureView.setTransform(txform);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setMediaSurface(Surface surface, TextureView tview) {
		AppUtils.log("setMediaSurface: surface=" + surface + ", tview=" + tview);
		textureView = tview;
		if (mediaPlayer != null)
			mediaPlayer.setSurface(surface);
		else
			AppUtils.log("setMediaSurface: player == null!!");
	}
	
	int getDuration() {
		if (mediaPlayer == null)
			return 0;

		return duration;
	}
	
	int getCurrentPosition() {
		if (mediaPlayer == null)
			return 0;
		
		return mediaPlayer.getCurrentPosition();
	}

	public void setUserInfo(UserInfo ui) {
		userInfo = ui;
	}

	/**
	 * The Wi-Fi lock exists only after the first bind; a started but never bound service plays
	 * without it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		createWifiLock();
		return binder;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayback();
		abandonAudioFocus();
		sendBroadcast(new Intent("com.garsanex.app.gotoNextTrack"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mediaPlayer != null) {
			stopPlayback();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		releaseWifiLock();
		unregisterPhoneListener();
		stopForeground(true);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			AppUtils.showToast(ServiceMedia.this, R.string.error_noservice);
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			AppUtils.showToast(ServiceMedia.this, R.string.error_decode);
			break;
		}
		preparing = false;
		releaseWifiLock();
		abandonAudioFocus();
		broadcastPrepared();

		return true;
	}

	// soubor stažen a připraven k přehrávání
	@Override
	public void onPrepared(MediaPlayer mp) {		
		// The duration is read here because it is only valid once the player is prepared.
		preparing = false;
		duration = mediaPlayer.getDuration();
		broadcastPrepared();
		resumePlayback();
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}
	
	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}
	
	// Seeking finished
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcastPrepared();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		createNotificationChannel();
		registerPhoneListener();
		return START_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		// Returning false means later binds go through onBind again rather than onRebind.
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) { }
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Reads the player's current size instead of the arguments; zero height means no video
		// yet, or audio only, so no transform is applied.
		int vw = mp.getVideoWidth();
		int vh = mp.getVideoHeight();
		
		if (vh == 0)
			return;
		
		if (textureView != null)
			fitVideoToView(vw, vh);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}
	
	boolean isPreparing() {
		return preparing;
	}
	
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying() && paused == false;
	}
	
	void broadcastPrepared() {
		sendBroadcast(new Intent("com.garsanex.app.mediaPrepared"));
	}
	
	/**
	 * The position is saved so resumePlayback can seek back to it; paused is set even with no
	 * player, or while one is still preparing.
	 */
	void pausePlayback() {
		if (mediaPlayer != null && !preparing) {
			savedPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
		}
		releaseWifiLock();
		paused = true;
	}
	
	/**
	 * Does nothing if the player is already running unpaused, or if focus is not granted; a paused
	 * player seeks to savedPosition before start.
	 */
	void resumePlayback() {
		if (mediaPlayer == null || (mediaPlayer.isPlaying() && paused == false))
			return;
		
		if (!requestAudioFocus())
			return;
		
		if (paused)
			mediaPlayer.seekTo(savedPosition);

		paused = false;
		acquireWifiLock();
		mediaPlayer.start();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void showNotification(ResourceRow row) {
		Intent intent;
		PendingIntent pIntent;
		String filename = ResourceRow.getNameNoExt(row.getFilename());
		Bitmap largeIcon = AppUtils.getAppIcon(getApplicationContext());
		preparing = false;

		intent = new Intent(ServiceMedia.this, ActivityMediaPlayer.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
		// each time.
		pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (notificationBuilder == null) {
			// Create
			notificationBuilder = new NotificationCompat.Builder(this, soundChannelId)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.now_playing) + ": " + filename)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.now_playing) + ": " + filename))
					.setSmallIcon(R.mipmap.ic_layers)
					.setLargeIcon(largeIcon)
					.setContentIntent(pIntent)
					.setOnlyAlertOnce(true)
					.setVibrate(new long[] { 0L })
					.setSound(null)
					.setWhen(0)
					.setOngoing(false);

			// Update with extras based on API level
			if (AppUtils.isLollipopOrLater())
				notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			if (AppUtils.isNougatOrLater())
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
		}
		else {
			// Update only those required
			notificationBuilder.setContentText(getString(R.string.now_playing) + ": " + filename)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.now_playing) + ": " + filename));
		}

		startForeground(1872, notificationBuilder.build());
		startPlayback(row);
	}
	
	/**
	 * Permanent loss gives up focus and pauses; transient loss saves the volume and pauses;
	 * ducking saves the volume and drops the music stream to level 3. Because pausePlayback sets
	 * paused, a gain after a transient loss restores the volume but does not restart playback.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				abandonAudioFocus();
				pausePlayback();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (am != null)
					savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				pausePlayback();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				if (am != null) {
					savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
					am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (am != null)
					am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
				if (paused == false)
					resumePlayback();
			}
		}
	};
	
	/**
	 * Clears the cached duration and resume position but leaves the player and currentRow as they
	 * are.
	 */
	void resetPlaybackState() {
		duration = 0;
		savedPosition = 0;
	}
	
	/**
	 * savedPosition follows the seek so a later resume from pause starts there; seeking in a state
	 * the player rejects, such as while preparing, throws IllegalStateException, which is logged.
	 */
	void seekTo(int position) {
		if (mediaPlayer == null)
			return;

		try {
			mediaPlayer.seekTo(position);
			savedPosition = position;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel() {
		if (channelCreated)
			return;
		
		if (AppUtils.isOreoOrLater()) {
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			String channelName = getString(R.string.app_name);
			String desc = AppUtils.appTag + " sound channel";
			
			NotificationChannel channel = new NotificationChannel(soundChannelId, channelName, NotificationManager.IMPORTANCE_LOW);

			channel.setDescription(desc);
			channel.setSound(null, null);
			channel.enableVibration(false);
			channel.setShowBadge(false);

			if (nm != null)
				nm.createNotificationChannel(channel);

			channelCreated = true;
		}
	}

	private void unregisterPhoneListener() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && phoneStateListener != null)
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Each call makes a new listener and keeps it in phoneStateListener, which
	 * unregisterPhoneListener uses in onDestroy; a ringing call pauses playback.
	 */
	private void registerPhoneListener() {
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					pausePlayback();
				}
			}
		};

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}

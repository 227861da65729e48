/*
 * Rings a bundled doorbell sound with vibration, one ring at a time, while the activity is in the
 * foreground. play checks the blocking conditions, takes transient audio focus, starts a
 * MediaPlayer, starts vibration and schedules a timeout; stop undoes all of these. A sequence
 * counter is bumped by every stop and play, and each callback compares its captured value, so
 * listeners from an older ring do nothing. The static RECENT set, shared by all instances, keeps
 * one event id from ringing twice.
 */
package nl.evsalio.home;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

final class DoorbellPlayer {
  /**
   * Static, so an id already claimed by one player instance is refused by any other for as long as
   * Recent.contains reports it.
   */
  static final DoorbellPolicy.Recent RECENT = new DoorbellPolicy.Recent();
  private final Activity activity;
  private final AudioManager audio;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final AudioAttributes attributes = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
  private MediaPlayer player;
  private Vibrator vibrator;
  private AudioFocusRequest focus;
  private Runnable timeout;
  /**
   * An empty string means nothing is ringing; play compares it to detect a repeat, and stop(id)
   * compares it to match a stop.
   */
  private String active = "";
  private String activeKind = "";
  /**
   * Holds a reason code, which outcomeText turns into readable text and outcome() hands to the web
   * page. It starts as "idle", which falls to the default text.
   */
  private String lastOutcome = "idle";
  private long sequence;
  private boolean foreground;

  DoorbellPlayer(Activity activity) {
    this.activity = activity;
    this.audio = activity.getSystemService(AudioManager.class);
  }

  /**
   * Going to the background stops any ring at once, and play refuses to ring until this is set
   * back to true.
   */
  void foreground(boolean value) {
    foreground = value;
    if (!value) stop();
  }

  String status() {
    if (audio == null) return NativeLocale.word(activity, "Beltoon: Android-audio is niet beschikbaar.", "Ringtone: Android audio is unavailable.");
    String ringer = audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
        ? NativeLocale.word(activity, "geluid aan", "sound on")
        : (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
        ? NativeLocale.word(activity, "trillen", "vibrate")
        : NativeLocale.word(activity, "stil", "silent"));
    return NativeLocale.word(activity, "Deurbel: 5 × 2 seconden, met korte pauzes.\nBelvolume: ", "Doorbell: 5 × 2 seconds, with short pauses.\nRing volume: ") + audio.getStreamVolume(AudioManager.STREAM_RING)
        + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_RING) + " · " + ringer
        + (allowed() ? "" : NativeLocale.word(activity, "\nControleer belvolume, Niet storen en het kanaal Deurbel.", "\nCheck ring volume, Do Not Disturb and the Doorbell channel."))
        + NativeLocale.word(activity, "\nLaatste belpoging: ", "\nLast ring attempt: ") + outcomeText(lastOutcome) + "."
        + NativeLocale.word(activity, "\nMet de bewonersontvangst verbonden: direct geluid, zonder Firebase.\nAchtergrondoproepen vragen een gekoppeld toestel, Firebase en toegestane oproepmeldingen. Test de werkelijke ontvangst ook met een vergrendelde telefoon.", "\nWhen connected to resident reception: direct sound, without Firebase.\nBackground calls require a linked device, Firebase and allowed call notifications. Also test actual reception with a locked phone.");
  }

  String outcome() {
    return lastOutcome;
  }

  private boolean allowed() {
    return blockedReason().isEmpty();
  }

  /**
   * Checks run in order and the first failure is returned, with "" meaning allowed. The channel
   * only blocks if it exists and has no importance or no sound. Do Not Disturb passes in priority
   * mode only when that channel may bypass it.
   */
  private String blockedReason() {
    if (audio == null) return "no-audio";
    if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return "silent-mode";
    if (audio.getStreamVolume(AudioManager.STREAM_RING) == 0) return "ring-volume-zero";
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    if (manager == null) return "no-audio";
    NotificationChannel channel = manager.getNotificationChannel("evsalio-doorbell-v1");
    if (channel != null && (channel.getImportance() == NotificationManager.IMPORTANCE_NONE || channel.getSound() == null))
      return "channel-muted";
    int filter = manager.getCurrentInterruptionFilter();
    if (filter != NotificationManager.INTERRUPTION_FILTER_ALL
        && !(filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY && channel != null && channel.canBypassDnd()))
      return "do-not-disturb";
    return "";
  }

  private String outcomeText(String reason) {
    switch (reason) {
      case "started": return NativeLocale.word(activity, "beltoon gestart", "ringtone started");
      case "silent-mode": return NativeLocale.word(activity, "telefoon staat op stil of trillen", "phone is in silent or vibrate mode");
      case "ring-volume-zero": return NativeLocale.word(activity, "belvolume staat op nul", "ring volume is zero");
      case "channel-muted": return NativeLocale.word(activity, "het meldingskanaal Deurbel staat stil", "the Doorbell notification channel is silent");
      case "do-not-disturb": return NativeLocale.word(activity, "Niet storen blokkeert de beltoon", "Do Not Disturb blocks the ringtone");
      case "already-rung": return NativeLocale.word(activity, "deze oproep is al aangekondigd", "this call was already announced");
      case "call-priority": return NativeLocale.word(activity, "de inkomende oproep heeft voorrang op het chatgeluid", "the incoming call takes priority over the chat sound");
      case "audio-focus": return NativeLocale.word(activity, "Android heeft de audio aan een andere app of oproep toegewezen", "Android assigned audio to another app or call");
      case "audio-error":
      case "no-audio": return NativeLocale.word(activity, "de telefoon kon de beltoon niet starten", "the phone could not start the ringtone");
      default: return NativeLocale.word(activity, "nog geen belpoging", "no ring attempt yet");
    }
  }

  boolean play(String id, String kind) {
    return play(id, kind, false);
  }

  /**
   * A preview skips event validation, the call-over-chat rule, duplicate checks and claiming, and
   * it shows a toast on failure.
   */
  private boolean play(String id, String kind, boolean preview) {
    if (!foreground || (!preview && !DoorbellPolicy.event(id, kind))) return false;
    // The same id already ringing counts as started without restarting the sound.
    if (id.equals(active)) {
      lastOutcome = "started";
      return true;
    }
    // A chat never interrupts a ringing call, but a call replaces a ringing chat.
    if (!preview && "call".equals(activeKind) && "chat".equals(kind)) {
      lastOutcome = "call-priority";
      return false;
    }
    // Cheap early refusal before any audio work; the check is repeated under the lock below.
    if (!preview && RECENT.contains(id, SystemClock.elapsedRealtime())) {
      lastOutcome = "already-rung";
      return false;
    }
    String reason = blockedReason();
    if (!reason.isEmpty()) {
      lastOutcome = reason;
      if (preview) Toast.makeText(activity, NativeLocale.word(activity, "Geen beltoon: ", "No ringtone: ") + outcomeText(reason) + ".", Toast.LENGTH_LONG).show();
      return false;
    }
    // stop() bumps sequence and the next line bumps it again, so this ring gets its own number.
    // For example, 4 becomes 5 in stop, and playing is 6.
    stop();
    long playing = ++sequence;
    try {
      AudioFocusRequest requested = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(attributes).setAcceptsDelayedFocusGain(false)
          .setOnAudioFocusChangeListener(change -> {
            // A negative change means focus was lost; only the ring that asked for focus is
            // stopped.
            if (change < 0 && playing == sequence) stop();
          }, ui).build();
      if (audio.requestAudioFocus(requested) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        lastOutcome = "audio-focus";
        if (preview) Toast.makeText(activity, NativeLocale.word(activity, "Geen beltoon: ", "No ringtone: ") + outcomeText(lastOutcome) + ".", Toast.LENGTH_LONG).show();
        return false;
      }
      focus = requested;

      player = MediaPlayer.create(activity, R.raw.evsalio_doorbell_5x2, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
      // A null player is turned into an exception, so the catch below records "audio-error" and
      // cleans up.
      if (player == null) throw new IllegalStateException("Bell unavailable");
      active = id;
      activeKind = kind;
      player.setLooping(false);
      player.setVolume(1f, 1f);
      player.setOnCompletionListener(done -> { if (playing == sequence) stop(); });
      player.setOnErrorListener((done, what, extra) -> { if (playing == sequence) { lastOutcome = "audio-error"; stop(); } return true; });
      activity.setVolumeControlStream(AudioManager.STREAM_RING);
      // Holding RECENT makes the check and the claim one step across players, so two players given
      // the same id cannot both start.
      synchronized (RECENT) {
        if (!preview && RECENT.contains(id, SystemClock.elapsedRealtime())) {
          lastOutcome = "already-rung";
          stop();
          return false;
        }
        player.start();
        if (!preview) RECENT.claim(id, SystemClock.elapsedRealtime());
      }
      lastOutcome = "started";
      try {
        vibrator = activity.getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
          // Waveform timings are in milliseconds, starting off then on. A call gets five 250 ms
          // pulses with 2250 ms gaps, and a chat gets one pulse; -1 means the pattern does not
          // repeat.
          long[] pattern = "call".equals(kind)
              ? new long[] { 0, 250, 2250, 250, 2250, 250, 2250, 250, 2250, 250 }
              : new long[] { 0, 250 };
          vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1), attributes);
        }
      } catch (RuntimeException ignored) { vibrator = null; }
      timeout = () -> { if (playing == sequence) stop(); };
      // The timeout ends the ring after the kind's duration even if no completion callback
      // arrives.
      ui.postDelayed(timeout, DoorbellPolicy.duration(kind));
      return true;
    } catch (RuntimeException ignored) {
      lastOutcome = "audio-error";
      stop();
      if (preview) Toast.makeText(activity, NativeLocale.word(activity, "De beltoon kon niet worden gestart.", "The ringtone could not be started."), Toast.LENGTH_LONG).show();
      return false;
    }
  }

  void test() {
    // The elapsed-time suffix gives each test its own id, so a test never matches the active ring.
    play("local-test-" + SystemClock.elapsedRealtime(), "call", true);
  }

  /**
   * A null or empty id stops whatever is ringing; otherwise only the active id stops it.
   */
  void stop(String id) {
    if (id == null || id.isEmpty() || id.equals(active)) stop();
  }

  /**
   * Safe to call repeatedly. The sequence bump comes first so that pending timeout, completion and
   * focus callbacks become no-ops. Listeners are cleared before release, and an
   * IllegalStateException from a player that never started is ignored.
   */
  void stop() {
    sequence++;
    if (timeout != null) {
      ui.removeCallbacks(timeout);
      timeout = null;
    }
    MediaPlayer current = player;
    player = null;
    active = "";
    activeKind = "";
    if (current != null) {
      current.setOnCompletionListener(null);
      current.setOnErrorListener(null);
      try { current.stop(); } catch (IllegalStateException ignored) {}
      current.release();
    }
    if (vibrator != null) {
      try { vibrator.cancel(); } catch (RuntimeException ignored) {}
      vibrator = null;
    }
    if (audio != null && focus != null) {
      try { audio.abandonAudioFocusRequest(focus); } catch (RuntimeException ignored) {}
    }
    focus = null;
    // Gives the volume keys back their default stream after the ring stream was selected during
    // play.
    activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
  }

  /**
   * Clearing foreground makes later play calls fail, and every pending message on the handler is
   * dropped, not only the timeout.
   */
  void destroy() {
    foreground = false;
    stop();
    ui.removeCallbacksAndMessages(null);
  }

}

package fr.welmevio.connectedpool.data_model;

import android.media.AudioAttributes;
import android.media.SoundPool;

import fr.welmevio.connectedpool.R;

/**
 * Plays the short success and failure sounds. Both are loaded once into a SoundPool when the
 * player is first used, so a later playSound starts at once.
 */
public class SoundPlayer {

    private static SoundPlayer instance;

    private final SoundPool soundPool;
    private final int successSoundId;
    private final int failureSoundId;

    public static synchronized SoundPlayer getInstance() {
        if (instance == null)
            instance = new SoundPlayer();
        return instance;
    }

    private SoundPlayer() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
        successSoundId = soundPool.load(App.getInstance(), R.raw.core_sound_success, 1);
        failureSoundId = soundPool.load(App.getInstance(), R.raw.core_sound_failure, 1);
    }

    /**
     * @param success true plays the success sound, false the failure sound.
     */
    public void playSound(boolean success) {
        soundPool.play(success ? successSoundId : failureSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }
}

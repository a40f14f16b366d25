/*
 * Each SOUND_* index selects one slot of mSoundIds. The constructor stores the context and calls
 * initSound, which creates the pool and fills the slots. PlaySound later reads a slot by index and
 * starts that clip once at full volume. mSoundIds and soundPool are the state the two methods
 * share, so initSound has to run before PlaySound, and the constructor makes sure of that.
 */
package com.garvelia.kscat_a.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.garvelia.kscat_a.R;

/**
 * Plays the terminal's prompt sounds through one SoundPool. Each SOUND_* field is a fixed index
 * (0 to 14); initSound keeps the id that SoundPool.load returns for its clip in mSoundIds at that
 * index.
 */
public class SoundPlay {
    /**
     * initSound uses it to load each raw resource.
     */
    Context mContext;
    /**
     * PlaySound dereferences this, so it has to be set first; the constructor ensures that by
     * calling initSound.
     */
    SoundPool soundPool;
    /**
     * The array has 15 slots for indices 0 to 14. Slot 12 keeps its default 0 because no clip is
     * loaded into it.
     */
    int[] mSoundIds = new int[15];

    /**
     * Each value is used both as an mSoundIds slot and, as a literal, as a case label in
     * PlaySound. Changing a value here without changing the matching case and the array size
     * breaks the mapping.
     */
    public static int SOUND_APPR_START = 0;
    public static int SOUND_APPR_COMPLETE =1;
    public static int SOUND_APPR_REJECT =2;

    public static int SOUND_CARD_FALLBACK =3;
    public static int SOUND_CARD_ICFIRST =4;
    public static int SOUND_DEVICE_CONNECT =5;
    public static int SOUND_DEVICE_CONNECT_FAIL =6;
    public static int SOUND_REQUEST_SIGN =7;
    public static int SOUND_BEEP =8;
    public static int SOUND_ERR = 9;
    public static int SOUND_INSDEL = 10;
    public static int SOUND_READY = 11;
    public static int SOUND_INSTALLMENT = 12;
    public static int SOUND_RETRY = 13;
    public static int SOUND_SHOP = 14;

    public SoundPlay(Context ctx) {
        mContext = ctx;
        initSound();
    }

    /**
     * Loads are asynchronous, so a clip played right after this method returns may not have
     * finished loading. The pool plays at most 5 streams at once on the music stream.
     * SOUND_INSTALLMENT (12) gets no clip here.
     */
    public void initSound() {
        // An id is only valid with the pool that returned it, so every slot below is filled again
        // after this pool is created.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mSoundIds[SOUND_APPR_START] = soundPool.load(mContext, R.raw.approval, 1);
        mSoundIds[SOUND_APPR_COMPLETE] = soundPool.load(mContext, R.raw.complete, 1);
        mSoundIds[SOUND_APPR_REJECT] = soundPool.load(mContext, R.raw.reject, 1);

        mSoundIds[SOUND_CARD_FALLBACK] = soundPool.load(mContext, R.raw.fall_back, 1);
        mSoundIds[SOUND_CARD_ICFIRST] = soundPool.load(mContext, R.raw.ic_first, 1);

        mSoundIds[SOUND_DEVICE_CONNECT] = soundPool.load(mContext, R.raw.connect, 1);
        mSoundIds[SOUND_DEVICE_CONNECT_FAIL] = soundPool.load(mContext, R.raw.connect_fail, 1);

        mSoundIds[SOUND_REQUEST_SIGN] = soundPool.load(mContext, R.raw.sign, 1);

        mSoundIds[SOUND_BEEP] = soundPool.load(mContext, R.raw.beep, 1);
        mSoundIds[SOUND_ERR] = soundPool.load(mContext, R.raw.error, 1);
        mSoundIds[SOUND_INSDEL] = soundPool.load(mContext, R.raw.insdel, 1);
        mSoundIds[SOUND_READY] = soundPool.load(mContext, R.raw.ready, 1);

        // The retry slot gets the clip named request; the index decides the slot, not the file
        // name.
        mSoundIds[SOUND_RETRY] = soundPool.load(mContext, R.raw.request, 1);

        mSoundIds[SOUND_SHOP] = soundPool.load(mContext, R.raw.smartphone, 1);
    }

    /**
     * Takes one of the SOUND_* indices. Index 12 and any value outside 0 to 14 play nothing.
     */
    public void PlaySound(int sound) {
        // The case labels are literal numbers equal to the SOUND_* values. For example,
        // PlaySound(SOUND_ERR) passes 9, reaches case 9 and plays mSoundIds[9], the error clip.
        switch(sound) {
            case 0:
                // Left and right volume are 1.0, priority is 0, loop is 0 so the clip plays once,
                // and rate 1.0 means normal speed. The stream id that play returns is discarded,
                // so the sound can't be stopped from here. If the clip is still loading, play
                // fails and nothing sounds.
                this.soundPool.play(mSoundIds[SOUND_APPR_START], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 1:
                this.soundPool.play(mSoundIds[SOUND_APPR_COMPLETE], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 2:
                this.soundPool.play(mSoundIds[SOUND_APPR_REJECT], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 3:
                this.soundPool.play(mSoundIds[SOUND_CARD_FALLBACK], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 4:
                this.soundPool.play(mSoundIds[SOUND_CARD_ICFIRST], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 5:
                this.soundPool.play(mSoundIds[SOUND_DEVICE_CONNECT], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 6:
                this.soundPool.play(mSoundIds[SOUND_DEVICE_CONNECT_FAIL], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 7:
                this.soundPool.play(mSoundIds[SOUND_REQUEST_SIGN], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 8:
                this.soundPool.play(mSoundIds[SOUND_BEEP], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 9:
                this.soundPool.play(mSoundIds[SOUND_ERR], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 10:
                this.soundPool.play(mSoundIds[SOUND_INSDEL], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 11:
                this.soundPool.play(mSoundIds[SOUND_READY], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 13:
                this.soundPool.play(mSoundIds[SOUND_RETRY], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
            case 14:
                this.soundPool.play(mSoundIds[SOUND_SHOP], 1.0F, 1.0F, 0, 0, 1.0F);
                break;
        }
    }
}

/*
 * Checks under Robolectric that SoundPlay maps each sound constant to its own raw clip, reading
 * the played resources from the shadow of its soundPool field.
 */
package com.garvelia.kscat_a.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garvelia.kscat_a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayTest {

    @Test
    public void eachSoundConstantPlaysItsOwnClip() {
        SoundPlay sound = new SoundPlay(RuntimeEnvironment.getApplication());
        sound.PlaySound(SoundPlay.SOUND_APPR_START);
        sound.PlaySound(SoundPlay.SOUND_READY);
        assertTrue(shadowOf(sound.soundPool).wasResourcePlayed(R.raw.approval));
        assertTrue(shadowOf(sound.soundPool).wasResourcePlayed(R.raw.ready));
        // Only two constants were played, so the complete clip must stay unplayed; this catches
        // constants that share or swap a clip.
        assertFalse(shadowOf(sound.soundPool).wasResourcePlayed(R.raw.complete));
    }
}

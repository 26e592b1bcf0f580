package com.alroza.flipplanet.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundPoolPlayerTest {

    @Test
    public void aClipPlaysByItsPlaceInTheListOnlyOnceLoaded() {
        SoundPoolPlayer player = new SoundPoolPlayer(new ArrayList<String>(Arrays.asList("/clips/a.wav", "/clips/b.wav")));
        ShadowSoundPool pool = shadowOf(player.soundPool);

        player.playSound(1);
        assertFalse(pool.wasPathPlayed("/clips/b.wav"));

        pool.notifyPathLoaded("/clips/b.wav", true);
        pool.notifyPathLoaded("/clips/a.wav", false);
        assertTrue(player.isSoundLoaded(1));
        assertFalse(player.isSoundLoaded(0));
        player.playSound(1);
        player.playSound(0);
        assertTrue(pool.wasPathPlayed("/clips/b.wav"));
        assertFalse(pool.wasPathPlayed("/clips/a.wav"));

        // a sound loaded later (the audio editor's cut clip) takes the next place
        player.loadSound("/clips/cut.wav");
        pool.notifyPathLoaded("/clips/cut.wav", true);
        player.playSound(2);
        assertTrue(pool.wasPathPlayed("/clips/cut.wav"));
        assertFalse(player.isSoundLoaded(3));
    }
}

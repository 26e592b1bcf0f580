package com.alroza.learnstation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.alroza.flipplanet.util.Toon;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StoredRecordsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aToonKeepsItsFramesSoundAndToolsInTinyDB() {
        Toon toon = new Toon("-ab12cd34-3", "Jump");
        toon.frames.foregroundpathList.add("/toons/f1.png");
        toon.frames.framePathList.add("/toons/m1.png");
        toon.sound.auxLayerPathList.add("/toons/AudioLayer1.wav");
        toon.sound.layerVolumes.add(0.5);
        toon.haptics.hapticInts.add(3);
        Calendar added = Calendar.getInstance();
        toon.soundCLips.put("clip7", added);
        toon.parentsToonDocID.add("ann-question-0");
        toon.isMod = true;

        // stored as ToonManager stores it, read back as the audio editor reads it
        new TinyDB(context).putObject("Toon" + toon.id, toon);
        Toon back = new TinyDB(context).getObject("Toon-ab12cd34-3", Toon.class);

        assertEquals("Jump", back.title);
        assertEquals("/toons/m1.png", back.frames.framePathList.get(0));
        assertEquals("/toons/f1.png", back.frames.foregroundpathList.get(0));
        assertEquals(0.5, back.sound.layerVolumes.get(0), 0);
        assertEquals(Integer.valueOf(3), back.haptics.hapticInts.get(0));
        // TinyDB (Gson) keeps times to the second
        assertEquals(added.getTimeInMillis() / 1000, back.soundCLips.get("clip7").getTimeInMillis() / 1000);
        assertEquals("ann-question-0", back.parentsToonDocID.get(0));
        assertTrue(back.isMod);
        assertEquals(12, back.fps);
    }

    @Test
    public void aPublishedQuestionReadsBackFromTheDatabaseAndTinyDB() {
        Firebase.setAndroidContext(context);
        Question question = new Question();
        question.ID = "ann-question-0";
        question.subject = Subjects.Asia;
        question.qPics.add(new Question.QuestionPic());
        question.qPics.get(0).picOnDriveID = "cover-1";
        question.hapticInts.add(2);
        question.imageObjects.put("io-1", Calendar.getInstance());
        question.modObj = new Question.Mod();
        question.modObj.modShortDescription = "new ending";
        question.isMod = true;

        // as ToonManager publishes it and QuestionsLoader reads it
        BasePaths basePaths = new BasePaths();
        basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(question.ID).setValue(question);
        Question read = read(basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child("ann-question-0"), Question.class);
        new TinyDB(context).putObject("q", read);
        Question back = new TinyDB(context).getObject("q", Question.class);

        assertEquals("Asia", back.subject);
        assertEquals("cover-1", back.qPics.get(0).picOnDriveID);
        assertEquals(Integer.valueOf(2), back.hapticInts.get(0));
        assertTrue(back.imageObjects.containsKey("io-1"));
        assertEquals("new ending", back.modObj.modShortDescription);
        assertEquals(question.postTime.getTimeInMillis() / 1000, back.postTime.getTimeInMillis() / 1000);
        assertEquals(null, back.currentSession);
        assertTrue(back.isMod);
    }

    @Test
    public void aChatMessageKeepsItsConversationAndPhotoInTheDatabase() {
        Firebase.setAndroidContext(context);
        // as Profile sends it and MyService reads it
        MessageObj sent = new MessageObj("hi", "conv8", "ann", "pic-ann", "bob");
        sent.setAttachedPhotoDriveID("photo-1");
        sent.seenLog.put("ann", "seen");
        BasePaths basePaths = new BasePaths();
        Firebase ref = basePaths.getNodePath(basePaths.Chats, sent.getConversationID(), "messages").push();
        ref.setValue(sent);

        MessageObj got = read(ref, MessageObj.class);
        assertEquals("conv8", got.getConversationID());
        assertEquals("photo-1", got.getAttachedPhotoDriveID());
        assertEquals("hi", got.getMessage());
        assertEquals("bob", got.reciepientNames.get(0));
        assertTrue(got.seenLog.containsKey("ann"));
    }

    private static <T> T read(Firebase ref, final Class<T> type) {
        final Object[] read = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                read[0] = dataSnapshot.getValue(type);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(read[0]);
    }
}

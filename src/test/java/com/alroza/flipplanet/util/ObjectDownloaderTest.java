package com.alroza.flipplanet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.FileDriverC;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.firebase.storage.UploadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/** A store background bought from the wallet (as BackgroundManager does it). */
@RunWith(RobolectricTestRunner.class)
public class ObjectDownloaderTest {

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    Object read(String... path) throws Exception {
        final Object[] got = {null};
        final boolean[] done = {false};
        new BasePaths().getNodePath(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                got[0] = s.getValue();
                done[0] = true;
            }

            public void onCancelled(FirebaseError e) {
            }
        });
        waitFor(() -> done[0]);
        return got[0];
    }

    @Test
    public void aWalletPurchasePaysTheSellerRecordsItAndDownloadsTheObject() throws Exception {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        String run = UUID.randomUUID().toString().substring(0, 8);
        String me = "ann" + run;
        tinydb.putString("SignedInUser", me);
        tinydb.putFloat("myBankTotal", 5f);

        String root = Environment.getExternalStorageDirectory().getPath();
        BackgroundObject bg = new BackgroundObject();
        bg.ID = "bg" + run;
        bg.name = "sea";
        bg.price = 2;
        bg.creatorName = "bob" + run;
        bg.externalStorageDirectory = root;
        Bitmap pic = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bg.imagePath = tinydb.putImage(".ToonHive/Backgrounds/Background-" + bg.ID, "Background-" + bg.ID + ".png", pic);
        final UploadTask up = new FileDriverC(bg.creatorName).uploadFile(bg.imagePath, null);
        waitFor(up::isComplete);
        bg.imageFileID = up.getResult().getStorage().getName();
        new File(bg.imagePath).delete();

        BillingProcessor bp = BillingProcessor.newBillingProcessor(RuntimeEnvironment.getApplication(), null, new BillingProcessor.IBillingHandler() {
            public void onProductPurchased(String productId, TransactionDetails details) {
            }

            public void onPurchaseHistoryRestored() {
            }

            public void onBillingError(int errorCode, Throwable error) {
            }

            public void onBillingInitialized() {
            }
        });
        ObjectDownloader downloader = new ObjectDownloader(RuntimeEnvironment.getApplication(), bg, bp);
        final boolean[] done = {false};
        downloader.setOnDownloadObjListener(() -> done[0] = true);

        downloader.processPurchasedObject(true, null, null);

        waitFor(() -> done[0]);
        assertEquals(3f, tinydb.getFloat("myBankTotal"), 0f);
        assertTrue(tinydb.getListString("BgObjectsIds").contains(bg.ID));
        assertNotNull(tinydb.getImage(tinydb.getObject(bg.ID, BackgroundObject.class).imagePath));
        assertEquals(bg.ID, read("Tools/Backgrounds", "Objects", bg.ID, "purchases") == null ? null
                : read("Users", me, "myBackgroundsIDs", bg.ID));
        Map<?, ?> sellerTips = (Map<?, ?>) read("Users", bg.creatorName, "tipJar", "tips");
        Map<?, ?> tip = (Map<?, ?>) sellerTips.values().iterator().next();
        assertEquals(1.0, ((Number) tip.get("amount")).doubleValue(), 0.0);
    }
}

/*
 * Lists either the modifications recorded for a toon or the chat messages tagged with it, chosen
 * by the "showComments" extra. For mods, it first reads the toon's question object, and if that
 * toon is itself a mod, it lists the mods of the toon it was made from instead. Each fetched mod
 * is added to the mods list in the same step as its text row, so a tap at row n opens mod n's own
 * toon in ToonViewer. Comments are found by reading every chat once and keeping the messages whose
 * toonDocID matches the toon.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.MessageObj;
import com.alroza.learnstation.util.Question;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;

/**
 * The mods of a published toon (extra "questionID"), each opening its own toon in ToonViewer; with
 * "showComments" it shows the comments on the toon instead: the chat messages about it.
 */
public class ModViewer extends Activity {

    BasePaths basePaths = new BasePaths();
    String questionID;
    ListView listView;
    TextView headerTv;
    ArrayAdapter<String> adapter;
    /**
     * Runs parallel to the adapter's rows in mod mode: row n shows mods.get(n), which the item
     * click relies on.
     */
    final ArrayList<Question.Mod> mods = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mod_viewer);
        questionID = getIntent().getStringExtra("questionID");
        listView = (ListView) findViewById(R.id.mods_listView);
        headerTv = (TextView) findViewById(R.id.mods_header_tv);
        // Starts empty; the single-value listeners below fill it once the database answers.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        // The default is false, so without the extra the screen lists mods.
        if (getIntent().getBooleanExtra("showComments", false)) {
            loadComments();
        } else {
            loadMods();
        }
    }

    private void loadMods() {
        headerTv.setText("Mods");
        // Defined before the lookup so the nested second read can use it once the target toon ID
        // is known.
        final ValueEventListener listMods = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each child of the mods node becomes one Mod and one "modder: short
                        // description" row, in the order the database returns them.
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            Question.Mod mod = child.getValue(Question.Mod.class);
                            mods.add(mod);
                            adapter.add(mod.modderName + ": " + mod.modShortDescription);
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                };
        // a mod (the "New Mod" notification opens the mod's own toon) lists the mods of the toon it modded
        basePaths.getNodePath(basePaths.Questions, "QuestionObjects", questionID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Question question = dataSnapshot.getValue(Question.class);
                        // Example: opened with a mod whose modObj.moddedToonID is "A", the list
                        // shows A's mods; for a plain toon, or when no object is stored, it uses
                        // questionID itself.
                        String toonID = question != null && question.isMod && question.modObj != null
                                ? question.modObj.moddedToonID : questionID;
                        // This second read is nested so it starts only after the toon's kind is
                        // known.
                        basePaths.getNodePath(basePaths.Questions, "QuestionObjects", toonID, "mods")
                                .addListenerForSingleValueEvent(listMods);
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ModViewer.this, ToonViewer.class);
                // The position indexes mods because each mod entered both lists together.
                intent.putExtra("questionID", mods.get(position).thisModificationToonID);
                startActivity(intent);
            }
        });
    }

    private void loadComments() {
        headerTv.setText("Comments");
        // Reads the whole chats node in one go; every message of every chat is visited and
        // filtered here rather than queried by toon.
        basePaths.getNodePath(basePaths.Chats).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot chat : dataSnapshot.getChildren()) {
                    for (DataSnapshot message : chat.child("messages").getChildren()) {
                        MessageObj messageObj = message.getValue(MessageObj.class);
                        // questionID is the receiver, so a message with no toonDocID simply does
                        // not match.
                        if (questionID.equals(messageObj.toonDocID)) {
                            adapter.add(messageObj.getAuthor() + ": " + messageObj.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }
}

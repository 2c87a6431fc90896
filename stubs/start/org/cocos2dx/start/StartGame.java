// The start: plays the native game (NativeGame) on the file of messages named by the system
// property "messages". A line is "methodName {json}", "@product <sku> <price>" (the Play Store
// stand-in's catalogue), "@ok {extras}" or "@cancel" (answers the screen that the app last
// started for a result); "#" starts a comment. Each line waits for the app's replies.
package org.cocos2dx.start;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void play() throws Exception {
        NativeGame game = new NativeGame();
        game.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "{}";
            if (words[0].equals("@product")) {
                String[] product = rest.split("\\s+");
                game.store.addProduct(product[0], product[1]);
                continue;
            } else if (words[0].equals("@ok") || words[0].equals("@cancel")) {
                if (!game.answer(words[0].equals("@ok"), extras(new JSONObject(rest)))) {
                    System.out.println("(no screen to answer)");
                }
            } else {
                game.send(words[0], new JSONObject(rest));
            }
            game.awaitReplies();
        }
    }

    /** The result's extras: an array becomes a string list, anything else a string. */
    public static Intent extras(JSONObject json) throws Exception {
        Intent data = new Intent();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                ArrayList<String> list = new ArrayList<String>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).getString(i));
                }
                data.putStringArrayListExtra(key, list);
            } else {
                data.putExtra(key, String.valueOf(value));
            }
        }
        return data;
    }
}

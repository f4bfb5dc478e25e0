/*
 * Feeds Node.getNodes hand-built JSON replies and checks the node lists it returns, the timestamp
 * it keeps and the media download service it starts. node() builds one entry in which only id,
 * mode, level, premium flag and content vary; node_order is always 7. A success reply returns
 * Modified nodes first and Created nodes second. A failure reply or null returns an empty list and
 * starts no service.
 */
package com.quadalix.impella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quadalix.impella.avtivitiy.ImpellaMainActivity;
import com.quadalix.impella.model.Media;
import com.quadalix.impella.model.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The parsing rules of Node.getNodes that the content download rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeTest {

    /**
     * premium and content are inserted as raw JSON, so "null" becomes JSON null and "\"1\""
     * becomes a string.
     */
    private static String node(int id, String mode, String level, String premium, String content) {
        return "{\"Node\":{\"id\":" + id + ",\"type\":1,\"name\":\"n" + id + "\",\"content\":" + content
                + ",\"parent_menu_id\":null,\"app_id\":1,\"level\":\"" + level + "\",\"ref_node_id\":null,\"node_order\":7,"
                + "\"mode\":\"" + mode + "\",\"status\":1,\"status_date\":\"d\",\"created\":\"c\",\"modified\":\"m\","
                + "\"category\":1,\"is_premium\":" + premium + "}}";
    }

    @Test
    public void getNodesAppliesModeOrderPremiumAndMediaRules() {
        // The activity is created only to give getNodes a context, through which it starts the
        // media service.
        ImpellaMainActivity activity = Robolectric.buildActivity(ImpellaMainActivity.class).create().get();
        String html = "\"<img src=\\\"/files/My%20Pic.PNG\\\"><img src=\\\"/files/100%.png\\\"><a href=\\\"/v/Intro%20Clip.mp4\\\">v</a><a href=\\\"/doc.pdf\\\">d</a>\"";
        String reply = "{\"Status\":\"Success\",\"Data\":{\"Time\":\"2026-02-01 10:00:00\",\"Modified\":["
                + node(1, "1", "2", "null", "null") + "," + node(2, "3", "2", "\"1\"", "null") + "],\"Created\":["
                + node(3, "5", "1", "0", "null") + "," + node(4, "5", "2", "0", "null") + "," + node(5, "0", "2", "0", html)
                + "],\"Deleted\":[]}}";
        // Traced from the asserts: modified mode 1 gets order Integer.MAX_VALUE and mode 3 gets
        // one less. Created mode 5 gets -1 at level 1 and 1 at level 2, and mode 0 keeps its 7. A
        // null premium flag reads false, and "1" reads true.
        List<List<Node>> nodes = Node.getNodes(reply, activity);
        assertEquals(Integer.MAX_VALUE, nodes.get(0).get(0).getNode_order());
        assertFalse(nodes.get(0).get(0).getIs_premium());
        assertEquals(Integer.MAX_VALUE - 1, nodes.get(0).get(1).getNode_order());
        assertTrue(nodes.get(0).get(1).getIs_premium());
        assertEquals(-1, nodes.get(1).get(0).getNode_order());
        assertEquals(1, nodes.get(1).get(1).getNode_order());
        assertEquals(7, nodes.get(1).get(2).getNode_order());
        assertEquals("2026-02-01 10:00:00", Node.getTimestamp());

        // Of the four links, the PDF is not listed. My%20Pic.PNG becomes my_pic with type 0,
        // 100%.png gets a null name, and Intro%20Clip.mp4 becomes intro_clip.mp4 with type 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        List<Media> media = service.getExtras().getParcelableArrayList("mediaList");
        assertEquals(3, media.size());
        assertEquals("my_pic", media.get(0).getName());
        assertEquals(0, media.get(0).getType());
        assertNull(media.get(1).getName());
        assertEquals("intro_clip.mp4", media.get(2).getName());
        assertEquals(1, media.get(2).getType());
    }

    @Test
    public void getNodesGivesNothingForAFailureOrNoReply() {
        ImpellaMainActivity activity = Robolectric.buildActivity(ImpellaMainActivity.class).create().get();
        String failure = "{\"Status\":\"Failure\",\"Detail\":{\"Error Message\":\"timestamp and app_id are required.\"}}";
        // A Failure status gives an empty list and starts no service.
        assertTrue(Node.getNodes(failure, activity).isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A null reply also gives an empty list, and the timestamp read back is empty.
        assertTrue(Node.getNodes(null, activity).isEmpty());
        assertEquals("", Node.getTimestamp());
    }
}

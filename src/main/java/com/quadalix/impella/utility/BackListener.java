/*
 * Callback contract a host implements so other components can report back navigation, finished
 * playlist edits, WebView back events and node clicks without depending on the host's concrete
 * class.
 */
package com.quadalix.impella.utility;

import android.webkit.WebView;

import com.quadalix.impella.model.Node;
import com.quadalix.impella.model.UserNode;

import java.util.List;

public interface BackListener {
	void onBackPressed(Node parentNode, Node node, int spos, int mode);
	void onDonePressed(int playlistId, List<Node> playlistNodes, List<UserNode> userPlaylistItems, int playlistType);
	void onDoneForPlaylist(List<List<Node>> forPlaylistNodes, List<List<UserNode>> userMyPlaylist,List<Integer> pIdList, int playlistType, boolean isChange);
	void onWebBack(WebView webView, String url, boolean isWebBack);
	void onClick(Node node);
}

package com.quadalix.impella.utility;

import android.webkit.WebView;

import com.quadalix.impella.model.Node;
import com.quadalix.impella.model.UserNode;

import java.util.List;

/**
 * Callbacks a screen raises toward its host for back, done, playlist-done, web-back and item-click
 * events.
 */
public interface BackListener {
	void onBackPressed(Node node, Node parentNode, int Dest, int backStackPosition);
	void onDonePressed(int Destination, List<Node> itemNodes, List<UserNode> navigationItemUserNodes, int index);
	void onDoneForPlaylist(List<List<Node>> itemNodes, List<List<UserNode>> navigationItemUserNodes,List<Integer> currentNodeOrderPlaylist, int index, boolean showListProgressBar);
	void onWebBack(WebView view, String Kind, boolean currentNodeOrderPlaylist);
	void onClick(Node node);
}

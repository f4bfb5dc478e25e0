/*
 * Sends local user changes to the server as JSON and writes the ids the server returns back into
 * the local database. getUserNodeJsonData reads pending favorites, playlists, playlist items and
 * deleted user nodes from DBHandler and builds one object with a delete array, a favorite array
 * and a playlist array, each playlist carrying its matching items. setUserNodes parses the reply
 * and passes the deleted ids, favorite ids and playlist ids to DBHandler in that order. It reuses
 * the playlist lists that getUserNodeJsonData filled, so getUserNodeJsonData must be called first
 * on the same instance. Both methods need the Context constructor, which creates the DBHandler.
 */
package com.quadalix.impella.model;

import android.content.Context;
import android.util.Log;

import com.quadalix.impella.utility.DBHandler;
import com.quadalix.impella.utility.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//	1) Favorites
//	2) Playlists
//	3) Playlist Items
//	4) Deleted user nodes

public class PushUserNode {

    /**
     * State shared by the two methods. The four lists are loaded by getUserNodeJsonData, and
     * setUserNodes clears and refills the two playlist lists with the server's reply.
     */
    Context context;
    DBHandler dbHandler;
    List<UserNode> favoriteUserNodes,playListUserNodes,playListItemUserNodes,deleteUserNodes;
    /**
     * Scratch JSON objects and arrays, reassigned on every build.
     */
    JSONObject mainJsonObject;
    JSONObject playlistJsonObject,newReferenceJsonObject;
    JSONArray newPlaylistJsonArray,newFavoriteJsonArray,playlistItemsJsonArray,deleteUserNodesJsonArray;

    /**
     * The DBHandler created here is what both methods read from and write to.
     */
    public PushUserNode(Context context){
        this.context = context;
        dbHandler = new DBHandler(context);
    }

    /**
     * Leaves context and dbHandler null, so calling either method on this instance throws
     * NullPointerException.
     */
    public PushUserNode(){

    }

    /**
     * Codes 1, 2 and 3 pick favorites, playlists and playlist items. Every key is written even
     * when its list is empty, as an empty array. A JSONException on a single put is only printed,
     * and that entry is left out.
     */
    public JSONObject getUserNodeJsonData(){

        favoriteUserNodes = dbHandler.getPushUserNodes(1);
        playListUserNodes = dbHandler.getPushUserNodes(2);
        playListItemUserNodes = dbHandler.getPushUserNodes(3);
        deleteUserNodes = dbHandler.getDeleteUserNodes();

        // Logs the four counts joined by underscores, for example "2_1_3_0".
        Log.d("count", String.valueOf(favoriteUserNodes.size() +"_" +playListUserNodes.size() + "_" + playListItemUserNodes.size() +  "_" +deleteUserNodes.size()));

        mainJsonObject = new JSONObject();

        deleteUserNodesJsonArray = new JSONArray();
        for(UserNode deleteNode: deleteUserNodes){
            // A fresh object per entry is needed, because putting one reused instance into the
            // array would make every slot show the last values.
            newReferenceJsonObject = new JSONObject();
            try {
                // Deleted nodes are sent by their user node id only.
                newReferenceJsonObject.put(Util.UserNodeId, deleteNode.getId());
                deleteUserNodesJsonArray.put(newReferenceJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            mainJsonObject.put(Util.DeleteUserNode, deleteUserNodesJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(Util.DeleteUserNode, mainJsonObject.toString());

        newFavoriteJsonArray = new JSONArray();
        for(UserNode favorite: favoriteUserNodes){
            newReferenceJsonObject = new JSONObject();
            try {
                // New favorites are sent by ref node id only; the server's user node id for each
                // arrives in the reply.
                newReferenceJsonObject.put(Util.RefNodeId, favorite.getRefNodeId());
                newFavoriteJsonArray.put(newReferenceJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            mainJsonObject.put(Util.NewFavorite, newFavoriteJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(Util.NewFavorite, mainJsonObject.toString());

        newPlaylistJsonArray = new JSONArray();
        for(UserNode playlist : playListUserNodes){
            playlistJsonObject = new JSONObject();
            // A negative id, for example "-3", sends only the name and items, while "12" also
            // sends UserNodeId "12". parseInt throws NumberFormatException on a non-numeric id,
            // and that is not caught here.
            if(Integer.parseInt(playlist.getId()) < 0){
                try {
                    playlistJsonObject.put(Util.PlaylistName, playlist.getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else{
                try {
                    playlistJsonObject.put(Util.PlaylistName, playlist.getName());
                    playlistJsonObject.put(Util.UserNodeId, playlist.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            playlistItemsJsonArray = new JSONArray();
            for(UserNode playListItem : playListItemUserNodes){
                // Each playlist scans every item, and matches treats the playlist's node id as a
                // regular expression over the whole item node id; for plain digit ids this acts as
                // equality. Items that match no playlist are not sent.
                if(playListItem.getNodeId().matches(playlist.getNodeId())){
                    newReferenceJsonObject = new JSONObject();
                    try {
                        newReferenceJsonObject.put(Util.RefNodeId, playListItem.getRefNodeId());
                        playlistItemsJsonArray.put(newReferenceJsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // The items key is always written, even when the playlist has no items.
                playlistJsonObject.put(Util.PlaylistItems, playlistItemsJsonArray);
                } catch (JSONException e) {
                e.printStackTrace();
            }
            newPlaylistJsonArray.put(playlistJsonObject);
        }
        try {
            mainJsonObject.put(Util.NewPlaylist, newPlaylistJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(Util.NewPlaylist, mainJsonObject.toString());

        // The same object is also kept in mainJsonObject.
        return mainJsonObject;
    }

    /**
     * A reply with a "Status" key is ignored. Otherwise the steps run in order and a JSONException
     * stops the rest: if NewFavorite is missing, the deletes have already been applied but
     * favorites and playlists are not updated.
     */
    public void setUserNodes(String jsonString){
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            if(!jsonObject.has("Status")){

                // In the reply, the delete section is an object holding a DeletedNodes array, not
                // the bare array that was sent.
                JSONObject deletedObject = jsonObject.getJSONObject(Util.DeleteUserNode);
                List<String> deletedNodes = new ArrayList<>();
                JSONArray deletedItems = deletedObject.getJSONArray(Util.DeletedNodes);
                for(int i = 0; i < deletedItems.length(); i++){
                    deletedNodes.add(deletedItems.getJSONObject(i).getString(Util.UserNodeId));
                }
                Log.d("deleted array size", String.valueOf(deletedNodes.size()));
                dbHandler.deleteUserNodes(deletedNodes);

                JSONArray favoriteArray = jsonObject.getJSONArray(Util.NewFavorite);
                List<UserNode> favoriteUserNodes = new ArrayList<>();
                Log.d("array size", String.valueOf(favoriteArray.length()));
                for(int i = 0; i< favoriteArray.length(); i++){
                    JSONObject favoritesObject = favoriteArray.getJSONObject(i);

                    UserNode userNode = new UserNode();
                    // Entries lacking either key are skipped without logging.
                    if(favoritesObject.has(Util.RefNodeId) && favoritesObject.has(Util.UserNodeId)) {
                        userNode.setId(favoritesObject.getString(Util.UserNodeId));
                        userNode.setRefNodeId(favoritesObject.getString(Util.RefNodeId));
                        favoriteUserNodes.add(userNode);
                    }
                }
                Log.d("fav array size", String.valueOf(favoriteUserNodes.size()));
                // Each favorite goes to the database with its server user node id and its ref node
                // id.
                dbHandler.updadteFavoritesId(favoriteUserNodes);

                JSONArray playListsArray = jsonObject.getJSONArray(Util.NewPlaylist);
                // These lists exist only after getUserNodeJsonData has run; otherwise this throws
                // NullPointerException, which the JSONException catch does not handle.
                playListUserNodes.clear();
                playListItemUserNodes.clear();
                for(int i = 0; i< playListsArray.length(); i++){
                    JSONObject playListObject = playListsArray.getJSONObject(i);
                    // Only playlists with a name, an id and an items array are kept; items inside
                    // need both a ref node id and a user node id.
                    if(playListObject.has(Util.PlaylistName) && playListObject.has(Util.UserNodeId) && playListObject.has(Util.PlaylistItems)) {
                        UserNode playList = new UserNode();
                        playList.setId(playListObject.getString(Util.UserNodeId));
                        playList.setName(playListObject.getString(Util.PlaylistName));
                        playListUserNodes.add(playList);

                        JSONArray playItemsArray = playListObject.getJSONArray(Util.PlaylistItems);
                        for (int j = 0; j < playItemsArray.length(); j++) {
                            JSONObject playListItemObject = playItemsArray.getJSONObject(j);
                            if (playListItemObject.has(Util.RefNodeId) && playListItemObject.has(Util.UserNodeId)) {
                                UserNode playListItemUserNode = new UserNode();
                                playListItemUserNode.setId(playListItemObject.getString(Util.UserNodeId));
                                // Links each item to its playlist through the playlist's server
                                // user node id.
                                playListItemUserNode.setParentMenuId(playListObject.getString(Util.UserNodeId));
                                playListItemUserNode.setRefNodeId(playListItemObject.getString(Util.RefNodeId));
                                playListItemUserNodes.add(playListItemUserNode);
                            }
                        }
                    }
                }
                // Playlists and their items are written together in one call.
                dbHandler.updatePlayListsId(playListUserNodes,playListItemUserNodes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}

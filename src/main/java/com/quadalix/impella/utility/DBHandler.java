/*
 * Keeps a local SQLite copy of a content tree (table node) and of the user's own favourites,
 * playlists and playlist items (table user_node), and moves rows between them and Node/UserNode
 * objects. Every public method opens the writable database, works on it and closes it before
 * returning; only hasNode works on a handle its caller passes in. Readers turn rows into objects
 * by fixed column positions, so they depend on the column order in the CREATE statements.
 * user_node rows point into node through ref_node_id and node_Id. Playlists and items created on
 * the device get node ids below the current minimum, and the delete paths recognise them by a
 * negative node_Id. Status 1 marks active rows and status 2 rows to be removed.
 */
package com.quadalix.impella.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quadalix.impella.model.Node;
import com.quadalix.impella.model.UserNode;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "impella.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for databases created with a lower
     * version; an existing database at version 1 gets the two ALTER statements below.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_NODE = "node";
    private static final String TABLE_USER_NODE = "user_node";
    private static final String TABLE_DOWNLOADED_MEDIA = "downloaded_media";
    private static final String TAG_NAME = "name";
    private static final String TAG_FLAG = "flag";

    /**
     * The column order here fixes the cursor positions every node reader uses: 0 app_node_id, 1
     * id, 2 type, 3 name, 4 content, 5 parent_menu_id, 6 app_id, 7 level, 8 ref_node_id, 9
     * node_order, 10 mode, 11 status, 12 status_date, 13 created, 14 modified, 15 is_fav, 16
     * is_premium, 17 category. Only app_node_id is a key; id can repeat.
     */
    private static final String CREATE_TABLE_NODE = "CREATE TABLE node(app_node_id INTEGER PRIMARY KEY, id INTEGER, type INTEGER, name TEXT, content TEXT, parent_menu_id TEXT, app_id INTEGER, level TEXT, ref_node_id TEXT, node_order INTEGER, mode TEXT, status INTEGER, status_date TEXT, created TEXT, modified TEXT, is_fav INTEGER, is_premium INTEGER, category INTEGER)";
    /**
     * Cursor positions used by the user_node readers: 0 id, 1 type, 2 name, 3 parent_menu_id, 4
     * ref_node_id, 5 mode, 6 status, 7 node_Id, 8 category. The table has no key or unique column,
     * so nothing in SQL stops two rows with the same id or ref_node_id.
     */
    private static final String CREATE_TABLE_USER_NODE = "CREATE TABLE user_node(id TEXT, type INTEGER, name TEXT, parent_menu_id TEXT, ref_node_id TEXT, mode INTEGER, status INTEGER,node_Id TEXT, category INTEGER)";
    /**
     * Because name is UNIQUE, a second insert with the same name fails, and SQLiteDatabase.insert
     * reports that by returning -1 instead of throwing.
     */
    private static final String CREATE_TABLE_DOWNLOAD_MEDIA = "CREATE TABLE downloaded_media(name TEXT UNIQUE, flag TEXT)";
    /**
     * ADD COLUMN appends category after every existing column with default 1, so rows stored
     * before the upgrade read back category 1.
     */
    private static final String DATABASE_ALTER_TABLE_NODE = "ALTER TABLE "
            + TABLE_NODE + " ADD COLUMN " + "category" + " INTEGER DEFAULT 1" + ";";
    private static final String DATABASE_ALTER_USER_NODE = "ALTER TABLE "
            + TABLE_USER_NODE + " ADD COLUMN " + "category" + " INTEGER DEFAULT 1" + ";";

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_NODE);
        db.execSQL(CREATE_TABLE_USER_NODE);
        db.execSQL(CREATE_TABLE_DOWNLOAD_MEDIA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases that are still at version 1 take this branch. A later version step would
        // need its own check so that these columns are not added a second time.
        if (oldVersion < 2) {
            db.execSQL(DATABASE_ALTER_TABLE_NODE);
            db.execSQL(DATABASE_ALTER_USER_NODE);
        }
    }

    //Adding nodes
    public void addCreatedNodes(List<Node> contacts) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < contacts.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("id", (contacts.get(i).getId()));
            values.put("type", contacts.get(i).getType());
            values.put("name", contacts.get(i).getName());
            values.put("content", contacts.get(i).getContent());
            values.put("parent_menu_id", contacts.get(i).getParent_menu_id());
            values.put("app_id", contacts.get(i).getApp_id());
            values.put("level", contacts.get(i).getLevel());
            values.put("ref_node_id", contacts.get(i).getRef_node_id());
            values.put("node_order", contacts.get(i).getNode_order());
            values.put("mode", contacts.get(i).getMode());
            values.put("status", contacts.get(i).getStatus());
            values.put("status_date", contacts.get(i).getStatus_date());
            values.put("created", contacts.get(i).getCreated());
            values.put("modified", contacts.get(i).getModified());
            // Booleans are stored as 1 or 0 because SQLite has no boolean type; the readers map
            // any nonzero value back to true.
            if (contacts.get(i).isFav()) {
                values.put("is_fav", 1);
            } else {
                values.put("is_fav", 0);
            }
            if (contacts.get(i).getIs_premium()) {
                values.put("is_premium", 1);
            } else {
                values.put("is_premium", 0);
            }
            values.put("category", contacts.get(i).getCategory());
            // Inserting Row
            db.insert(TABLE_NODE, null, values);
        }
        db.close();
    }

    //Updating nodes, inserting the ones not yet stored
    public void updateNodes(List<Node> contacts) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<Node> remaingNodes = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            // hasNode receives this method's open handle, so the check does not open or close a
            // second connection inside the loop.
            if (hasNode(String.valueOf(contacts.get(i).getId()), db)) {
                ContentValues values = new ContentValues();
                values.put("id", (contacts.get(i).getId()));
                values.put("type", contacts.get(i).getType());
                values.put("name", contacts.get(i).getName());
                values.put("content", contacts.get(i).getContent());
                values.put("parent_menu_id", contacts.get(i).getParent_menu_id());
                values.put("app_id", contacts.get(i).getApp_id());
                values.put("level", contacts.get(i).getLevel());
                values.put("ref_node_id", contacts.get(i).getRef_node_id());
                values.put("node_order", contacts.get(i).getNode_order());
                values.put("mode", contacts.get(i).getMode());
                values.put("status", contacts.get(i).getStatus());
                values.put("status_date", contacts.get(i).getStatus_date());
                values.put("created", contacts.get(i).getCreated());
                values.put("modified", contacts.get(i).getModified());
                if (contacts.get(i).getIs_premium()) {
                    values.put("is_premium", 1);
                } else {
                    values.put("is_premium", 0);
                }
                values.put("category", contacts.get(i).getCategory());
                // The update matches on id, so if several rows share this id, all of them get the
                // new values.
                db.update(TABLE_NODE, values, "id=?", new String[]{String.valueOf(contacts.get(i).getId())});
            } else {
                remaingNodes.add(contacts.get(i));
            }
        }
        // The handle is closed before addCreatedNodes runs, because that method gets and closes
        // its own handle.
        db.close();
        if (remaingNodes.size() > 0) {
            addCreatedNodes(remaingNodes);
        }
    }

    // Getting All Nodes by parent menu id
    public List<Node> getAllNodes(String parentId, boolean isFacourite, int category) {
        List<Node> contactList = new ArrayList<Node>();
        // Select All Query
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("parent_menu_id", parentId);
        // The arguments are bound as strings. SQLite applies the INTEGER affinity of status and
        // category to them, so "1" matches a stored 1.
        Cursor cursor = db.query(TABLE_NODE, null, "parent_menu_id=? And status=? And category=?",
                new String[]{parentId, String.valueOf(1), String.valueOf(category)}, null, null, null, null);
        // looping through all rows and adding to list
        if (cursor != null) {

            Log.d("count", String.valueOf(cursor.getCount()));
            if (cursor.moveToFirst()) {
                do {
                    Node contact = new Node();
                    // Positions follow CREATE_TABLE_NODE, so a change to the column order there
                    // must be mirrored in every reader in this class.
                    contact.setApp_node_id(cursor.getInt(0));
                    contact.setId(cursor.getInt(1));
                    contact.setType(cursor.getInt(2));
                    contact.setName(cursor.getString(3));
                    contact.setContent(cursor.getString(4));
                    contact.setParent_menu_id(cursor.getString(5));
                    contact.setApp_id(cursor.getInt(6));
                    contact.setLevel(cursor.getString(7));
                    contact.setRef_node_id(cursor.getString(8));
                    contact.setNode_order(cursor.getInt(9));
                    contact.setMode(cursor.getString(10));
                    contact.setStatus(cursor.getInt(11));
                    contact.setStatus_date(cursor.getString(12));
                    contact.setCreated(cursor.getString(13));
                    contact.setModified(cursor.getString(14));
                    contact.setCategory(cursor.getInt(15));

                    // Position 15 holds is_fav.
                    if (cursor.getInt(15) == 0) {
                        contact.setFav(false);
                    } else {
                        contact.setFav(true);
                    }
                    if (cursor.getInt(16) == 0) {
                        contact.setIs_premium(false);
                    } else {
                        contact.setIs_premium(true);
                    }
                    // This later call sets category from position 17, so the value read at
                    // position 15 above does not survive.
                    contact.setCategory(cursor.getInt(17));
                    // Adding contact to list
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        // return contact list
        return contactList;
    }

    // Get node
    public Node getNode(String parentId, boolean isFacourite) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NODE, null, "id=?",
                new String[]{parentId}, null, null, null, null);
        if (cursor != null) {
            Log.d("count", String.valueOf(cursor.getCount()));
            // The object below is filled from whatever row moveToFirst lands on, so the caller
            // must pass an id that is stored.
            cursor.moveToFirst();

        }
        Node contact = new Node();
        contact.setApp_node_id(cursor.getInt(0));
        contact.setId(cursor.getInt(1));
        contact.setType(cursor.getInt(2));
        contact.setName(cursor.getString(3));
        contact.setContent(cursor.getString(4));
        contact.setParent_menu_id(cursor.getString(5));
        contact.setApp_id(cursor.getInt(6));
        contact.setLevel(cursor.getString(7));
        contact.setRef_node_id(cursor.getString(8));
        contact.setNode_order(cursor.getInt(9));
        contact.setMode(cursor.getString(10));
        contact.setStatus(cursor.getInt(11));
        contact.setStatus_date(cursor.getString(12));
        contact.setCreated(cursor.getString(13));
        contact.setModified(cursor.getString(14));
        if (cursor.getInt(15) == 0) {
            contact.setFav(false);
        } else {
            contact.setFav(true);
        }
        if (cursor.getInt(16) == 0) {
            contact.setIs_premium(false);
        } else {
            contact.setIs_premium(true);
        }
        contact.setCategory(cursor.getInt(17));

        cursor.close();
        db.close();
        return contact;
    }

    /**
     * True when at least one node row has this id. It uses the caller's handle and closes only its
     * cursor, so the caller still owns the database.
     */
    public boolean hasNode(String nodeid, SQLiteDatabase db) {
        String selectString = "SELECT * FROM " + TABLE_NODE + " WHERE " + "id" + " =?";

        // Put the id in an array to avoid an unrecognized token error
        Cursor cursor = db.rawQuery(selectString, new String[]{nodeid});
        boolean hasObject = false;
        if (cursor.moveToFirst()) {
            hasObject = true;
        }

        cursor.close();
        return hasObject;
    }

    /**
     * Writes only is_fav, to every node row with the node's id; the other columns stay as they
     * are. The log line runs only when at least one row changed.
     */
    public void updateMyFav(Node node) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (node.isFav()) {
            values.put("is_fav", 1);
        } else {
            values.put("is_fav", 0);
        }
        // updating row
        if (db.update(TABLE_NODE, values, "id=?", new String[]{String.valueOf(node.getId())}) > 0) {
            Log.d("update", String.valueOf(node.isFav()));
        }
        db.close();
    }

    // Getting All fav Nodes
    public List<Node> getMyFavNodes() {
        List<Node> contactList = new ArrayList<Node>();
        // Select All Query
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NODE, null, "status = ? AND is_fav = ? ",
                new String[]{String.valueOf(1), String.valueOf(1)}, null, null, null, null);
        // looping through all rows and adding to list
        if (cursor != null) {

            Log.d("count", String.valueOf(cursor.getCount()));
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(cursor.getColumnIndex("status")) == 1 &&
                            cursor.getInt(15) == 1) {
                        Node contact = new Node();
                        contact.setApp_node_id(cursor.getInt(0));
                        contact.setId(cursor.getInt(1));
                        contact.setType(cursor.getInt(2));
                        contact.setName(cursor.getString(3));
                        contact.setContent(cursor.getString(4));
                        contact.setParent_menu_id(cursor.getString(5));
                        contact.setApp_id(cursor.getInt(6));
                        contact.setLevel(cursor.getString(7));
                        contact.setRef_node_id(cursor.getString(8));
                        contact.setNode_order(cursor.getInt(9));
                        contact.setMode(cursor.getString(10));
                        contact.setStatus(cursor.getInt(11));
                        contact.setStatus_date(cursor.getString(12));
                        contact.setCreated(cursor.getString(13));
                        contact.setModified(cursor.getString(14));
                        if (cursor.getInt(15) == 0) {
                            contact.setFav(false);
                        } else {
                            contact.setFav(true);
                        }
                        if (cursor.getInt(16) == 0) {
                            contact.setIs_premium(false);
                        } else {
                            contact.setIs_premium(true);
                        }
                        contact.setCategory(cursor.getInt(17));

                        // Adding contact to list
                        contactList.add(contact);
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        // return contact list
        return contactList;
    }

    //Getting search nodes
    public List<Node> getSearchNodes(String name, boolean isAdmin) {
        List<Node> contactList = new ArrayList<Node>();
        // Select All Query
        SQLiteDatabase db = this.getWritableDatabase();
        // distinct plus groupBy "id" collapses rows that share an id. For the other columns SQLite
        // returns the values of one row of each group.
        Cursor cursor = db.query(true, TABLE_NODE, null, "(status=? " +
                        " AND category=?" +
                        " AND (name LIKE ? OR content LIKE ?))",
                new String[]{String.valueOf(1), String.valueOf(1), "%" + name + "%", "%" + name + "%"},
                "id", null, null, null);
        // looping through all rows and adding to list
        if (cursor != null) {

            Log.d("count", String.valueOf(cursor.getCount()));
            if (cursor.moveToFirst()) {
                do {
                    Log.d("count2", String.valueOf(cursor.getInt(1)));
                    // After the SQL filter, rows with id -1, -2 or -3 are dropped, and so are rows
                    // whose mode is exactly "5", since String.matches must match the whole string
                    // ("15" is kept).
                    if (cursor.getInt(cursor.getColumnIndex("status")) == 1 &&
                            cursor.getInt(1) != -1 && cursor.getInt(1) != -2 && cursor.getInt(1) != -3 && !cursor.getString(10).matches("5")) {
                        Log.d("count3", String.valueOf(cursor.getInt(1)));
                        Node contact = new Node();
                        contact.setApp_node_id(cursor.getInt(0));
                        contact.setId(cursor.getInt(1));
                        contact.setType(cursor.getInt(2));
                        contact.setName(cursor.getString(3));
                        contact.setContent(cursor.getString(4));
                        contact.setParent_menu_id(cursor.getString(5));
                        contact.setApp_id(cursor.getInt(6));
                        contact.setLevel(cursor.getString(7));
                        contact.setRef_node_id(cursor.getString(8));
                        contact.setNode_order(cursor.getInt(9));
                        contact.setMode(cursor.getString(10));
                        contact.setStatus(cursor.getInt(11));
                        contact.setStatus_date(cursor.getString(12));
                        contact.setCreated(cursor.getString(13));
                        contact.setModified(cursor.getString(14));
                        if (cursor.getInt(15) == 0) {
                            contact.setFav(false);
                        } else {
                            contact.setFav(true);
                        }
                        if (cursor.getInt(16) == 0) {
                            contact.setIs_premium(false);
                        } else {
                            contact.setIs_premium(true);
                        }
                        contact.setCategory(cursor.getInt(17));

                        // Adding contact to list
                        contactList.add(contact);
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        // return contact list
        return contactList;
    }

    //Getting search nodes by name and level
    public List<Node> getSearchNodeByNameAndLevel(String name, String level) {
        List<Node> contactList = new ArrayList<Node>();
        // Select All Query
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(true, TABLE_NODE, null, "(status=? " +
                        " AND category=?" +
                        " AND (name LIKE ? OR content LIKE ? )" +
                        " AND level=? )",
                new String[]{String.valueOf(1), String.valueOf(1), "%" + name + "%", "%" + name + "%", level},
                "id", null, null, null);
        // looping through all rows and adding to list
        if (cursor != null) {

            Log.d("count", String.valueOf(cursor.getCount()));
            if (cursor.moveToFirst()) {
                do {
                    Log.d("count2", String.valueOf(cursor.getInt(1)));
                    if (cursor.getInt(cursor.getColumnIndex("status")) == 1 &&
                            cursor.getInt(1) != -1 && cursor.getInt(1) != -2 && cursor.getInt(1) != -3 && !cursor.getString(10).matches("5")) {
                        Log.d("count3", String.valueOf(cursor.getInt(1)));
                        Node contact = new Node();
                        contact.setApp_node_id(cursor.getInt(0));
                        contact.setId(cursor.getInt(1));
                        contact.setType(cursor.getInt(2));
                        contact.setName(cursor.getString(3));
                        contact.setContent(cursor.getString(4));
                        contact.setParent_menu_id(cursor.getString(5));
                        contact.setApp_id(cursor.getInt(6));
                        contact.setLevel(cursor.getString(7));
                        contact.setRef_node_id(cursor.getString(8));
                        contact.setNode_order(cursor.getInt(9));
                        contact.setMode(cursor.getString(10));
                        contact.setStatus(cursor.getInt(11));
                        contact.setStatus_date(cursor.getString(12));
                        contact.setCreated(cursor.getString(13));
                        contact.setModified(cursor.getString(14));
                        if (cursor.getInt(15) == 0) {
                            contact.setFav(false);
                        } else {
                            contact.setFav(true);
                        }
                        if (cursor.getInt(16) == 0) {
                            contact.setIs_premium(false);
                        } else {
                            contact.setIs_premium(true);
                        }
                        contact.setCategory(cursor.getInt(17));

                        // Adding contact to list
                        contactList.add(contact);
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        // return contact list
        return contactList;
    }

    //Adding single node
    public void addNode(Node node) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", (node.getId()));
        values.put("type", node.getType());
        values.put("name", node.getName());
        values.put("content", node.getContent());
        values.put("parent_menu_id", node.getParent_menu_id());
        values.put("app_id", node.getApp_id());
        values.put("level", node.getLevel());
        values.put("ref_node_id", node.getRef_node_id());
        values.put("node_order", node.getNode_order());
        values.put("mode", node.getMode());
        values.put("status", node.getStatus());
        values.put("status_date", node.getStatus_date());
        values.put("created", node.getCreated());
        values.put("modified", node.getModified());
        values.put("category", node.getCategory());

        if (node.isFav()) {
            values.put("is_fav", 1);
        } else {
            values.put("is_fav", 0);
        }
        if (node.getIs_premium()) {
            values.put("is_premium", 1);
        } else {
            values.put("is_premium", 0);
        }
        // Inserting Row
        db.insert(TABLE_NODE, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
    }

    //Get min id from node table
    public int getMinId() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NODE, new String[]{"min(id)"},
                null, null, null, null, null);
        cursor.moveToFirst();
        int minId = cursor.getInt(0);
        Log.d("min id", String.valueOf(minId));
        cursor.close();
        db.close();
        return minId;
    }

    // Getting all active content nodes
    public List<Node> getAllContenNodes() {
        List<Node> contactList = new ArrayList<Node>();
        // Select All Query
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NODE, null, "type=?",
                new String[]{String.valueOf(1)}, null, null, null, null);
        // looping through all rows and adding to list
        if (cursor != null) {

            Log.d("count", String.valueOf(cursor.getCount()));
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(cursor.getColumnIndex("status")) == 1 &&
                            !cursor.getString(10).matches("5") && cursor.getInt(17) == 1) {
                        Node contact = new Node();
                        contact.setApp_node_id(cursor.getInt(0));
                        contact.setId(cursor.getInt(1));
                        contact.setType(cursor.getInt(2));
                        contact.setName(cursor.getString(3));
                        contact.setContent(cursor.getString(4));
                        contact.setParent_menu_id(cursor.getString(5));
                        contact.setApp_id(cursor.getInt(6));
                        contact.setLevel(cursor.getString(7));
                        contact.setRef_node_id(cursor.getString(8));
                        contact.setNode_order(cursor.getInt(9));
                        contact.setMode(cursor.getString(10));
                        contact.setStatus(cursor.getInt(11));
                        contact.setStatus_date(cursor.getString(12));
                        contact.setCreated(cursor.getString(13));
                        contact.setModified(cursor.getString(14));
                        contact.setCategory(cursor.getInt(15));
                        if (cursor.getInt(15) == 0) {
                            contact.setFav(false);
                        } else {
                            contact.setFav(true);
                        }
                        if (cursor.getInt(16) == 0) {
                            contact.setIs_premium(false);
                        } else {
                            contact.setIs_premium(true);
                        }
                        contact.setCategory(cursor.getInt(17));

                        // Adding contact to list
                        contactList.add(contact);
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        // return contact list
        return contactList;
    }

    //Delete node by id
    public boolean deleteContentNode(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        int row = db.delete(TABLE_NODE,
                "id = ?",
                new String[]{String.valueOf(id)});
        db.close();
        return row > 0;
    }

    /**
     * Soft delete: sets status 2 on the node with this id and on nodes whose parent_menu_id equals
     * it. Readers that require status 1 then skip them. Only one level is covered. Example: id
     * "-4" marks node -4 and the link nodes under "-4", but not rows whose parent is one of those
     * links.
     */
    public void updateMyPlaylistStatus(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // updating row
        Log.d("playlist Id", id);
        ContentValues values = new ContentValues();
        values.put("status", 2);
        int i = db.update(TABLE_NODE, values, "id = ? OR parent_menu_id = ? ",
                new String[]{String.valueOf(id), String.valueOf(id)});
        if (i > 0) {
            Log.d("update", "true");
            Log.d("row size", i + "_");
        }
        db.close();
    }

    //Updating playlist items, inserting the ones not yet stored
    public void updateMyPlaylistItems(List<Node> contacts) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        for (int i = 0; i < contacts.size(); i++) {
            Node node = contacts.get(i);
            Log.d("updateMyPlaylistItems", node.getId() + "_" + node.getRef_node_id());
            // One cursor variable is reused across iterations: the previous cursor is closed
            // before the next query, and the last one is closed after the loop.
            if (cursor != null)
                cursor.close();
            cursor = db.rawQuery("SELECT * FROM node WHERE ref_node_id =? AND parent_menu_id =?", new String[]{String.valueOf(node.getRef_node_id()),
                    String.valueOf(node.getParent_menu_id())});
            if (cursor.moveToFirst()) {
                // rows exist,update
                ContentValues values = new ContentValues();
                values.put("type", node.getType());
                values.put("name", node.getName());
                values.put("content", node.getContent());
                values.put("parent_menu_id", node.getParent_menu_id());
                values.put("app_id", node.getApp_id());
                values.put("level", node.getLevel());
                values.put("ref_node_id", node.getRef_node_id());
                values.put("node_order", node.getNode_order());
                values.put("mode", node.getMode());
                values.put("status", node.getStatus());
                values.put("status_date", node.getStatus_date());
                values.put("created", node.getCreated());
                values.put("modified", node.getModified());
                values.put("category", node.getCategory());

                if (node.isFav()) {
                    values.put("is_fav", 1);
                } else {
                    values.put("is_fav", 0);
                }
                if (node.getIs_premium()) {
                    values.put("is_premium", 1);
                } else {
                    values.put("is_premium", 0);
                }

                if (db.update(TABLE_NODE, values, "ref_node_id =? AND parent_menu_id =?",
                        new String[]{String.valueOf(node.getRef_node_id()), String.valueOf(node.getParent_menu_id())}) > 0) {
                    Log.d("update", "true");
                }

            } else {
                // Empty Row,insert
                ContentValues values = new ContentValues();
                values.put("id", (node.getId()));
                values.put("type", node.getType());
                values.put("name", node.getName());
                values.put("content", node.getContent());
                values.put("parent_menu_id", node.getParent_menu_id());
                values.put("app_id", node.getApp_id());
                values.put("level", node.getLevel());
                values.put("ref_node_id", node.getRef_node_id());
                values.put("node_order", node.getNode_order());
                values.put("mode", node.getMode());
                values.put("status", node.getStatus());
                values.put("status_date", node.getStatus_date());
                values.put("created", node.getCreated());
                values.put("modified", node.getModified());
                values.put("category", node.getCategory());
                if (node.isFav()) {
                    values.put("is_fav", 1);
                } else {
                    values.put("is_fav", 0);
                }
                if (node.getIs_premium()) {
                    values.put("is_premium", 1);
                } else {
                    values.put("is_premium", 0);
                }

                db.insert(TABLE_NODE, null, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }

    //Adding user node
    public void addUserNodes(UserNode node) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", (node.getId()));
        values.put("type", node.getType());
        values.put("name", node.getName());
        values.put("parent_menu_id", node.getParentMenuId());
        values.put("ref_node_id", node.getRefNodeId());
        values.put("mode", node.getMode());
        values.put("status", node.getStatus());
        values.put("node_Id", node.getNodeId());
        values.put("category", node.getCategory());

        // Inserting Row
        db.insert(TABLE_USER_NODE, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
    }

    // Get user node
    public UserNode getUserNode(String refId, int mode) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_USER_NODE, null, "ref_node_id=? "
                        + " AND mode=? "
                        + " AND status=?",
                new String[]{refId,
                        String.valueOf(mode),
                        String.valueOf(1)},
                null, null, null, null);
        if (cursor != null) {
            Log.d("count", String.valueOf(cursor.getCount()));
            cursor.moveToFirst();
        }
        UserNode contact = new UserNode();
        contact.setId(cursor.getString(0));
        contact.setType(cursor.getInt(1));
        contact.setName(cursor.getString(2));
        contact.setParentMenuId(cursor.getString(3));
        contact.setRefNodeId(cursor.getString(4));
        contact.setMode(cursor.getInt(5));
        contact.setStatus(cursor.getInt(6));
        contact.setNodeId(cursor.getString(7));
        contact.setCategory(cursor.getInt(8));
        cursor.close();
        db.close();
        return contact;
    }

    //Adding favourite user node, or reactivating an existing one
    public void addFavUserNodes(UserNode node) {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("node", node.getRefNodeId() + "_" + node.getMode());
        Cursor cursor = db.query(TABLE_USER_NODE, null, "ref_node_id=? "
                        + " AND mode=?",
                new String[]{node.getRefNodeId(),
                        String.valueOf(node.getMode())},
                null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            Log.d("count", String.valueOf(cursor.getCount()));
            ContentValues values = new ContentValues();
            values.put("status", 1);
            if (db.update(TABLE_USER_NODE, values, "ref_node_id=? "
                            + " AND mode=?",
                    new String[]{node.getRefNodeId(), String.valueOf(node.getMode())}) > 0) {
                Log.d("update", "true");
            } else {
                Log.d("update", "false");
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("id", (node.getId()));
            values.put("type", node.getType());
            values.put("name", node.getName());
            values.put("parent_menu_id", node.getParentMenuId());
            values.put("ref_node_id", node.getRefNodeId());
            values.put("mode", node.getMode());
            values.put("status", node.getStatus());
            values.put("node_Id", node.getNodeId());
            values.put("category", node.getCategory());
            // Inserting Row
            db.insert(TABLE_USER_NODE, null, values);
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close(); // Closing database connection
    }

    /**
     * A row with no id and status 2 is deleted outright, along with every row sharing its
     * ref_node_id and mode. getPushUserNodes treats rows without an id as not yet pushed, so there
     * is nothing to report as deleted. In every other case only status is written, so status 2
     * leaves the rows for getDeleteUserNodes.
     */
    public void updateUserNode(UserNode node) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (node.getId() == null && node.getStatus() == 2) {
            if (db.delete(TABLE_USER_NODE, "ref_node_id=? "
                            + " AND mode =?",
                    new String[]{node.getRefNodeId(), String.valueOf(node.getMode())}) > 0) {
                Log.d("delete fav node", "true");
            } else {
                Log.d("delete fav node", "false");
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("status", node.getStatus());
            if (db.update(TABLE_USER_NODE, values, "ref_node_id=? "
                            + " AND mode=?",
                    new String[]{node.getRefNodeId(), String.valueOf(node.getMode())}) > 0) {
                Log.d("update", "true");
            } else {
                Log.d("update", "false");
            }
        }
        db.close();
    }

    //Delete node and its children by id
    public boolean deleteUserNode(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        int row = db.delete(TABLE_NODE,
                "id = ? OR parent_menu_id = ? ",
                new String[]{String.valueOf(id), String.valueOf(id)});
        db.close();
        return row > 0;
    }

    // Getting All user nodes by mode
    public List<UserNode> getUserAllNodes(int mode) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<UserNode> contactList = new ArrayList<UserNode>();
        Cursor cursor = db.query(TABLE_USER_NODE, null, "mode=? "
                        + " AND status=?",
                new String[]{String.valueOf(mode),
                        String.valueOf(1)},
                null, null, null, null);
        // looping through all rows and adding to list
        if (cursor != null) {
            Log.d("count", String.valueOf(cursor.getCount()));
            if (cursor.moveToFirst()) {
                do {
                    UserNode contact = new UserNode();
                    contact.setId(cursor.getString(0));
                    contact.setType(cursor.getInt(1));
                    contact.setName(cursor.getString(2));
                    contact.setParentMenuId(cursor.getString(3));
                    contact.setRefNodeId(cursor.getString(4));
                    contact.setMode(cursor.getInt(5));
                    contact.setStatus(cursor.getInt(6));
                    contact.setNodeId(cursor.getString(7));
                    contact.setCategory(cursor.getInt(8));
                    // Adding contact to list
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return contactList;
    }

    // Getting All user PlaylistItems
    public List<UserNode> getUserPlaylistItems(int mode, String nodeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<UserNode> contactList = new ArrayList<UserNode>();
        Cursor cursor = db.query(TABLE_USER_NODE, null, "mode=? "
                        + " AND node_Id=? "
                        + " AND status=?",
                new String[]{String.valueOf(mode),
                        nodeId,
                        String.valueOf(1)},
                null, null, null, null);
        // looping through all rows and adding to list
        if (cursor != null) {
            Log.d("PlaylistItems count", String.valueOf(cursor.getCount()));
            if (cursor.moveToFirst()) {
                do {
                    UserNode contact = new UserNode();
                    contact.setId(cursor.getString(0));
                    contact.setType(cursor.getInt(1));
                    contact.setName(cursor.getString(2));
                    contact.setParentMenuId(cursor.getString(3));
                    contact.setRefNodeId(cursor.getString(4));
                    contact.setMode(cursor.getInt(5));
                    contact.setStatus(cursor.getInt(6));
                    contact.setNodeId(cursor.getString(7));
                    contact.setCategory(cursor.getInt(8));
                    // Adding contact to list
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        // return contact list
        return contactList;
    }

    //update playlist items
    public void updateUserPlaylistItems(List<UserNode> contacts) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        for (int i = 0; i < contacts.size(); i++) {
            UserNode node = contacts.get(i);
            if (cursor != null)
                cursor.close();
            // The query runs before the delete branch is chosen, so its result is only used by the
            // insert/update branch below.
            cursor = db.query(TABLE_USER_NODE, null, "ref_node_id=? "
                            + " AND mode =? "
                            + "AND node_Id =?",
                    new String[]{node.getRefNodeId(),
                            String.valueOf(node.getMode())
                            , String.valueOf(node.getNodeId())}, null, null, null, null);
            Log.d("updateUserPlaylistItems", node.getId() + "_" + node.getRefNodeId() + "_"
                    + String.valueOf(node.getMode()) + "_" + node.getNodeId());
            if (node.getId() == null && node.getStatus() == 2) {
                if (db.delete(TABLE_USER_NODE, "ref_node_id =? "
                                + "AND node_Id =?",
                        new String[]{node.getRefNodeId(),
                                String.valueOf(node.getNodeId())}) > 0) {
                    Log.d("delete node", "true");
                } else {
                    Log.d("delete node", "false");
                }
            } else {

                if (cursor.getCount() == 0) {
                    // Empty Row,insert
                    Log.d("count", String.valueOf(cursor.getCount()));
                    ContentValues values = new ContentValues();
                    values.put("id", (node.getId()));
                    values.put("type", node.getType());
                    values.put("name", node.getName());
                    values.put("parent_menu_id", node.getParentMenuId());
                    values.put("ref_node_id", node.getRefNodeId());
                    values.put("mode", node.getMode());
                    values.put("status", node.getStatus());
                    values.put("node_Id", node.getNodeId());
                    values.put("category", node.getCategory());

                    db.insert(TABLE_USER_NODE, null, values);
                } else {
                    // rows exist,update
                    Log.d("count", String.valueOf(cursor.getCount()));
                    ContentValues values = new ContentValues();
                    values.put("type", node.getType());
                    values.put("name", node.getName());
                    values.put("parent_menu_id", node.getParentMenuId());
                    values.put("ref_node_id", node.getRefNodeId());
                    values.put("mode", node.getMode());
                    values.put("status", node.getStatus());
                    values.put("node_Id", node.getNodeId());
                    values.put("category", node.getCategory());
                    db.update(TABLE_USER_NODE, values, "ref_node_id=? "
                            + " AND mode =? "
                            + "AND node_Id =?", new String[]{node.getRefNodeId(), String.valueOf(node.getMode()), String.valueOf(node.getNodeId())});

                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }

    /**
     * If no user_node has this value in its id column, the rows whose node_Id equals it are marked
     * status 2. If one does, the rows whose node_Id equals it are deleted instead. Both branches
     * match rows on node_Id, while the choice between them is made on id.
     */
    public void updateUserMyPlaylistStatus(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // updating row
        Log.d("playlist Id", id);
        Cursor cursor = db.query(TABLE_USER_NODE, null, "id=?",
                new String[]{id}, null, null, null, null);
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("status", 2);

            int i = db.update(TABLE_USER_NODE, values, "node_Id = ? ", new String[]{String.valueOf(id)});
            if (i > 0) {
                Log.d("update", "true");
                Log.d("row size", i + "_");
            }
            cursor.close();
        } else {
            int row = db.delete(TABLE_USER_NODE,
                    "node_Id =?",
                    new String[]{id});
            if (row > 0) {
                Log.d("delete node", "true" + "_" + row);
            } else {
                Log.d("delete node", "false" + "_" + row);
            }
            cursor.close();

        }
        db.close();

    }

    // Getting active user nodes to push; other than playlists, only those without a server id
    public List<UserNode> getPushUserNodes(int mode) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<UserNode> contactList = new ArrayList<UserNode>();
        Cursor cursor = db.query(TABLE_USER_NODE, null, "mode=? "
                        + " AND status=?",
                new String[]{String.valueOf(mode),
                        String.valueOf(1)},
                null, null, null, null);
        // looping through all rows and adding to list
        if (cursor != null) {
            Log.d("count", String.valueOf(cursor.getCount()));
            if (cursor.moveToFirst()) {
                do {
                    Log.d("cursor", cursor.getString(0) + "_" + cursor.getString(7));
                    if (mode == 2) {
                        UserNode contact = new UserNode();
                        contact.setId(cursor.getString(0));
                        contact.setType(cursor.getInt(1));
                        contact.setName(cursor.getString(2));
                        contact.setParentMenuId(cursor.getString(3));
                        contact.setRefNodeId(cursor.getString(4));
                        contact.setMode(cursor.getInt(5));
                        contact.setStatus(cursor.getInt(6));
                        contact.setNodeId(cursor.getString(7));
                        contact.setCategory(cursor.getInt(8));
                        // Adding contact to list
                        contactList.add(contact);
                    } else {
                        // The null check comes first, so parseInt is never called on a null id.
                        if (cursor.getString(0) == null || Integer.parseInt(cursor.getString(0)) < 0) {
                            UserNode contact = new UserNode();
                            contact.setId(cursor.getString(0));
                            contact.setType(cursor.getInt(1));
                            contact.setName(cursor.getString(2));
                            contact.setParentMenuId(cursor.getString(3));
                            contact.setRefNodeId(cursor.getString(4));
                            contact.setMode(cursor.getInt(5));
                            contact.setStatus(cursor.getInt(6));
                            contact.setNodeId(cursor.getString(7));
                            contact.setCategory(cursor.getInt(8));
                            // Adding contact to list
                            contactList.add(contact);
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return contactList;
    }

    // Getting user nodes marked as deleted
    public List<UserNode> getDeleteUserNodes() {
        SQLiteDatabase db = this.getWritableDatabase();
        List<UserNode> contactList = new ArrayList<UserNode>();
        Cursor cursor = db.query(TABLE_USER_NODE, null, "status=?",
                new String[]{String.valueOf(2)},
                null, null, null, null);
        // looping through all rows and adding to list
        if (cursor != null) {
            Log.d("count", String.valueOf(cursor.getCount()));
            if (cursor.moveToFirst()) {
                do {
                    Log.d("cursor", cursor.getString(0) + "_" + cursor.getString(7));
                    UserNode contact = new UserNode();
                    contact.setId(cursor.getString(0));
                    contact.setType(cursor.getInt(1));
                    contact.setName(cursor.getString(2));
                    contact.setParentMenuId(cursor.getString(3));
                    contact.setRefNodeId(cursor.getString(4));
                    contact.setMode(cursor.getInt(5));
                    contact.setStatus(cursor.getInt(6));
                    contact.setNodeId(cursor.getString(7));
                    contact.setCategory(cursor.getInt(8));
                    // Adding contact to list
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return contactList;
    }

    /**
     * For each entry, writes the entry's id into rows whose ref_node_id matches and whose mode is
     * 1; the mode is fixed at 1 and the entry's own mode is not read. When that changed a row, the
     * node whose id equals the ref_node_id gets is_fav 1, so user_node.ref_node_id is read as a
     * node id here.
     */
    public void updadteFavoritesId(List<UserNode> contacts) {
        SQLiteDatabase db = this.getWritableDatabase();
        // updating row
        for (int i = 0; i < contacts.size(); i++) {
            UserNode node = contacts.get(i);
            ContentValues values = new ContentValues();
            values.put("id", (node.getId()));
            if (db.update(TABLE_USER_NODE, values, "ref_node_id=? "
                            + " AND mode =? ",
                    new String[]{node.getRefNodeId(),
                            String.valueOf(1)}) > 0) {
                Log.d("update", "true");
                ContentValues nodeFav = new ContentValues();
                nodeFav.put("is_fav", 1);
                if (db.update(TABLE_NODE, nodeFav, "id=?",
                        new String[]{node.getRefNodeId()}) > 0) {
                    Log.d("update", "true");
                }
            }
        }
        db.close();

    }

    //Updating playlist ids and the ids of their items
    public void updatePlayListsId(List<UserNode> playlistNodes, List<UserNode> playListItemsNodes) {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("playlistNodes", String.valueOf(playlistNodes.size()));
        Log.d("playListItemsNodes", String.valueOf(playListItemsNodes.size()));
        Cursor cursor = null;
        // updating row
        for (int i = 0; i < playlistNodes.size(); i++) {
            UserNode node = playlistNodes.get(i);
            ContentValues values = new ContentValues();
            values.put("id", (node.getId()));
            if (db.update(TABLE_USER_NODE, values, "name=?",
                    new String[]{node.getName()}) > 0) {
                Log.d("update", "true");
            } else {
                Log.d("update", "false");
            }
            if (cursor != null)
                cursor.close();
            cursor = db.query(TABLE_USER_NODE, null, "name=?",
                    new String[]{node.getName()},
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Log.d("cursor", cursor.getString(0) + "_" + cursor.getString(7));
                    // After the update above, position 0 holds the incoming playlist id, so
                    // parentId is that id as an integer. Example: id "42" selects the items whose
                    // parentMenuId is "42".
                    int parentId = Integer.parseInt(cursor.getString(0));
                    int nodeId = Integer.parseInt(cursor.getString(7));
                    for (int j = 0; j < playListItemsNodes.size(); j++) {
                        UserNode nodeItem = playListItemsNodes.get(j);
                        // Each selected item is matched by its ref_node_id and the playlist's
                        // node_Id and gets its own id. parent_menu_id is rewritten with the
                        // playlist id, so item rows follow the playlist's id.
                        if (nodeItem.getParentMenuId().equals(String.valueOf(parentId))) {
                            ContentValues values1 = new ContentValues();
                            values1.put("id", (nodeItem.getId()));
                            values1.put("parent_menu_id", String.valueOf(parentId));
                            if (db.update(TABLE_USER_NODE, values1, "ref_node_id=? "
                                            + "AND node_Id=?",
                                    new String[]{nodeItem.getRefNodeId(),
                                            String.valueOf(nodeId)}) > 0) {
                                Log.d("child Update", "true");
                            } else {
                                Log.d("child Update", "false");
                            }
                        }
                    }   // end of item for loop
                }
            }
        }   //end of parent for loop

        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }

    /**
     * For each id, reads the first user_node with that id, deletes every user_node with that id,
     * and then removes the node-table rows created for it on the device. Those rows are recognised
     * by a negative node_Id. moveToFirst result is not checked, so each id must be stored.
     */
    public void deleteUserNodes(List<String> ids) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        int row = 0;
        int row2 = 0;
        int nodeId = 0;
        int pId = 0;
        for (int i = 0; i < ids.size(); i++) {
            if (cursor != null)
                cursor.close();
            cursor = db.query(TABLE_USER_NODE, null, "id=?",
                    new String[]{ids.get(i)},
                    null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // node_Id (position 7) and ref_node_id (position 4) are parsed to ints; null
                // becomes 0, so a row without node_Id is never treated as local below.
                if (cursor.getString(7) != null) {
                    nodeId = Integer.parseInt(cursor.getString(7));
                } else {
                    nodeId = 0;
                }

                if (cursor.getString(4) != null) {
                    pId = Integer.parseInt(cursor.getString(4));
                } else {
                    pId = 0;
                }
                Log.d("count", String.valueOf(cursor.getCount()) + "_" + nodeId+"_"+pId);
            }
            row += db.delete(TABLE_USER_NODE,
                    "id = ?",
                    new String[]{ids.get(i)});
            // pId 0 means the row referenced nothing: a playlist, whose own node (id nodeId) is
            // deleted. Otherwise it is a playlist item, and only rows with id or parent equal to
            // nodeId and ref_node_id equal to pId go. Example: node_Id "-4", ref "17" deletes the
            // link node under -4 that points to 17.
            if (nodeId < 0) {
                if (pId == 0) {
                    row2 += db.delete(TABLE_NODE,
                            "id =? ",
                            new String[]{String.valueOf(nodeId)});
                } else {
                    row2 += db.delete(TABLE_NODE,
                            "(id =? OR parent_menu_id = ? ) AND ref_node_id = ? ",
                            new String[]{String.valueOf(nodeId),
                                    String.valueOf(nodeId), String.valueOf(pId)});
                }

            }
        }
        Log.d("count12", String.valueOf(row + "_" + row2));
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }

    //Storing favourites, playlists and playlist items that are not yet stored
    public void createUserNode(List<UserNode> contacts) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < contacts.size(); i++) {
            UserNode node = contacts.get(i);
            //check if user_node already exist
            Cursor cursor = db.query(TABLE_USER_NODE, null, "id=?",
                    new String[]{node.getId()}, null, null, null, null);
            // values holds the entry's fields but not node_Id; each branch below decides whether
            // node_Id is cleared, set or left as stored.
            if (cursor != null && cursor.getCount() == 0) {
                // Empty Row,insert
                ContentValues values = new ContentValues();
                values.put("id", (contacts.get(i).getId()));
                values.put("type", contacts.get(i).getType());
                values.put("name", contacts.get(i).getName());
                values.put("parent_menu_id", contacts.get(i).getParentMenuId());
                values.put("ref_node_id", contacts.get(i).getRefNodeId());
                values.put("mode", contacts.get(i).getMode());
                values.put("status", contacts.get(i).getStatus());
                values.put("category", contacts.get(i).getCategory());

                //check mode
                if (node.getMode() == 1) {
                    Cursor cursor1 = db.query(TABLE_USER_NODE, null, "ref_node_id=?"
                                    + " AND mode=?",
                            new String[]{node.getRefNodeId(),
                                    String.valueOf(node.getMode())},
                            null, null, null, null);
                    if (cursor1 != null && cursor1.getCount() > 0) {
                        cursor1.moveToFirst();

                        values.put("node_Id", (String) null);
                        if (db.update(TABLE_USER_NODE, values, "ref_node_id=?"
                                        + " AND mode=?",
                                new String[]{node.getRefNodeId(), String.valueOf(node.getMode())}) > 0) {
                            Log.d("update", "true");
                        } else {
                            Log.d("update", "false");
                        }
                    } else {
                        values.put("node_Id", (String) null);
                        // Inserting Row
                        db.insert(TABLE_USER_NODE, null, values);
                    }
                    ContentValues nodeFav = new ContentValues();
                    nodeFav.put("is_fav", 1);
                    if (db.update(TABLE_NODE, nodeFav, "id=?",
                            new String[]{node.getRefNodeId()}) > 0) {
                        Log.d("update", "true");
                    }
                    if (cursor1 != null) {
                        cursor1.close();
                    }
                } else if (node.getMode() == 2) {
                    //check if playlist name already exist
                    Cursor cursor1 = db.query(TABLE_USER_NODE, null, "name=? COLLATE NOCASE",
                            new String[]{node.getName()},
                            null, null, null, null);
                    if (cursor1 != null && cursor1.getCount() > 0) {
                        cursor1.moveToFirst();
                        Log.d("playlist name", cursor1.getString(2) + "_");
                        // node_Id is not in values, so the stored playlist keeps its link to its
                        // node in the node table.
                        if (db.update(TABLE_USER_NODE, values, "name=? COLLATE NOCASE",
                                new String[]{node.getName()}) > 0) {
                            Log.d("update", "true");
                        } else {
                            Log.d("update", "false");
                        }
                        //update id of all playlist items
                        ContentValues values1 = new ContentValues();
                        // Every row whose parent_menu_id equals the existing playlist's id (index
                        // 0), which is what its items store, is given the incoming id as its parent.
                        values1.put("parent_menu_id", node.getId());
                        int row = db.update(TABLE_USER_NODE, values1, "parent_menu_id=?",
                                new String[]{cursor1.getString(0)});
                        if (row > 0) {
                            Log.d("update", "true" + "_" + row);
                        }
                    } else {
                        //add to node table
                        // Getting min id and again -1
                        Cursor cursor2 = db.query(TABLE_NODE,
                                new String[]{"min(id)"},
                                null, null, null, null, null);
                        cursor2.moveToFirst();
                        int minId = 0;
                        minId = cursor2.getInt(0);
                        cursor2.close();
                        Log.d("min id", String.valueOf(minId));
                        Node nodeModel = new Node();
                        // Type 0, parent "-1" and level 2 describe the new playlist node. The text
                        // "null" is stored as a literal string in several columns, not as SQL
                        // NULL.
                        nodeModel.setId(minId - 1);
                        nodeModel.setType(0);
                        nodeModel.setName(node.getName());
                        nodeModel.setContent("null");
                        nodeModel.setParent_menu_id(String.valueOf(-1));
                        nodeModel.setApp_id(1);
                        nodeModel.setLevel(String.valueOf(2));
                        nodeModel.setRef_node_id("null");
                        nodeModel.setNode_order(0);
                        nodeModel.setMode("null");
                        nodeModel.setStatus(1);
                        nodeModel.setStatus_date("null");
                        nodeModel.setCreated("null");
                        nodeModel.setModified("null");
                        nodeModel.setFav(false);
                        nodeModel.setCategory(1);

                        ContentValues vals = new ContentValues();
                        vals.put("id", (nodeModel.getId()));
                        vals.put("type", nodeModel.getType());
                        vals.put("name", nodeModel.getName());
                        vals.put("content", nodeModel.getContent());
                        vals.put("parent_menu_id", nodeModel.getParent_menu_id());
                        vals.put("app_id", nodeModel.getApp_id());
                        vals.put("level", nodeModel.getLevel());
                        vals.put("ref_node_id", nodeModel.getRef_node_id());
                        vals.put("node_order", nodeModel.getNode_order());
                        vals.put("mode", nodeModel.getMode());
                        vals.put("status", nodeModel.getStatus());
                        vals.put("status_date", nodeModel.getStatus_date());
                        vals.put("created", nodeModel.getCreated());
                        vals.put("modified", nodeModel.getModified());
                        if (nodeModel.isFav()) {
                            vals.put("is_fav", 1);
                        } else {
                            vals.put("is_fav", 0);
                        }
                        if (nodeModel.getIs_premium()) {
                            vals.put("is_premium", 1);
                        } else {
                            vals.put("is_premium", 0);
                        }
                        vals.put("category", nodeModel.getCategory());
                        db.insert(TABLE_NODE,
                                null,
                                vals);

                        //insert playlist user node linked to the new node
                        values.put("node_Id", String.valueOf(minId - 1));
                        db.insert(TABLE_USER_NODE, null, values);
                    }
                    if (cursor1 != null) {
                        cursor1.close();
                    }
                } else {
                    // playlist items
                    Cursor cursor1 = db.query(TABLE_USER_NODE, null, "parent_menu_id=? AND ref_node_id=?"
                                    + " AND mode=?",
                            new String[]{node.getParentMenuId(), node.getRefNodeId(), String.valueOf(node.getMode())},
                            null, null, null, null);
                    if (cursor1 != null && cursor1.getCount() > 0) {
                        cursor1.moveToFirst();
                        if (db.update(TABLE_USER_NODE, values, "parent_menu_id=? AND ref_node_id=?"
                                        + " AND mode=?",
                                new String[]{node.getParentMenuId(), node.getRefNodeId(), String.valueOf(node.getMode())}) > 0) {
                            Log.d("update", "true");
                        } else {
                            Log.d("update", "false");
                        }

                    } else {
                        Log.d("getParentMenuId", node.getParentMenuId());

                        // The playlist's user_node row is read only for its node_Id at position 7.
                        // That value becomes the parent of the new link node and the node_Id of
                        // the item row, which ties the item to the playlist node created in the
                        // branch above.
                        Cursor cursor2 = db.query(TABLE_USER_NODE, null, "id=?",
                                new String[]{node.getParentMenuId()},
                                null, null, null, null);
                        if (cursor2 != null) {
                            Log.d("count", String.valueOf(cursor2.getCount()));
                            cursor2.moveToFirst();
                        }
                        //get minId
                        Cursor cursor3 = db.query(TABLE_NODE,
                                new String[]{"min(id)"},
                                null, null, null, null, null);
                        cursor3.moveToFirst();
                        int minId = 0;
                        minId = cursor3.getInt(0);
                        cursor3.close();
                        Log.d("min id", String.valueOf(minId));

                        // add new link node to node table
                        Node nodes = new Node();
                        nodes.setId(minId - 1);
                        nodes.setType(3);
                        nodes.setName("link");
                        nodes.setContent("null");
                        nodes.setParent_menu_id(cursor2.getString(7));
                        nodes.setApp_id(1);
                        nodes.setLevel(String.valueOf(3));
                        nodes.setRef_node_id(node.getRefNodeId());
                        nodes.setNode_order(0);
                        nodes.setMode(String.valueOf(-1));
                        nodes.setStatus(1);
                        nodes.setStatus_date("null");
                        nodes.setCreated("null");
                        nodes.setModified("null");
                        nodes.setFav(false);
                        nodes.setCategory(1);
                        ContentValues values2 = new ContentValues();
                        values2.put("id", (nodes.getId()));
                        values2.put("type", nodes.getType());
                        values2.put("name", nodes.getName());
                        values2.put("content", nodes.getContent());
                        values2.put("parent_menu_id", nodes.getParent_menu_id());
                        values2.put("app_id", nodes.getApp_id());
                        values2.put("level", nodes.getLevel());
                        values2.put("ref_node_id", nodes.getRef_node_id());
                        values2.put("node_order", nodes.getNode_order());
                        values2.put("mode", nodes.getMode());
                        values2.put("status", nodes.getStatus());
                        values2.put("status_date", nodes.getStatus_date());
                        values2.put("created", nodes.getCreated());
                        values2.put("modified", nodes.getModified());
                        if (nodes.isFav()) {
                            values2.put("is_fav", 1);
                        } else {
                            values2.put("is_fav", 0);
                        }
                        if (nodes.getIs_premium()) {
                            values2.put("is_premium", 1);
                        } else {
                            values2.put("is_premium", 0);
                        }
                        values2.put("category", nodes.getCategory());
                        db.insert(TABLE_NODE,
                                null,
                                values2);

                        //insert user node linked to the playlist's node
                        values.put("node_Id", cursor2.getString(7));
                        db.insert(TABLE_USER_NODE, null, values);
                        cursor2.close();
                    }
                    if (cursor1 != null) {
                        cursor1.close();
                    }
                }
            }
            cursor.close();
        }
        db.close();
    }

    //delete user nodes and their local nodes
    public void deletedUserNodes(List<UserNode> contacts) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        int row = 0;
        int row2 = 0;
        int nodeId = 0;
        int pId = 0;
        for (int i = 0; i < contacts.size(); i++) {
            UserNode node = contacts.get(i);
            if (cursor != null)
                cursor.close();
            //check if user_node already exist
            cursor = db.query(TABLE_USER_NODE, null, "id=?",
                    new String[]{node.getId()}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                //check mode
                if (node.getMode() == 1) {
                    ContentValues nodeFav = new ContentValues();
                    nodeFav.put("is_fav", 0);
                    if (db.update(TABLE_NODE, nodeFav, "id=?",
                            new String[]{node.getRefNodeId()}) > 0) {
                        Log.d("update", "true");
                    }
                } else {
                    // The cursor is positioned only here, because the favourite branch takes its
                    // node id from the entry rather than from the stored row.
                    cursor.moveToFirst();
                    if (cursor.getString(7) != null) {
                        nodeId = Integer.parseInt(cursor.getString(7));
                    } else {
                        nodeId = 0;
                    }

                    if (cursor.getString(4) != null) {
                        pId = Integer.parseInt(cursor.getString(4));
                    } else {
                        pId = 0;
                    }
                    Log.d("count", String.valueOf(cursor.getCount()) + "_" + nodeId + "_" + pId);
                    if (nodeId < 0) {
                        if (pId == 0) {
                            row2 += db.delete(TABLE_NODE,
                                    "id =? ",
                                    new String[]{String.valueOf(nodeId)});
                        } else {
                            row2 += db.delete(TABLE_NODE,
                                    "(id =? OR parent_menu_id = ? ) AND ref_node_id = ? ",
                                    new String[]{String.valueOf(nodeId),
                                            String.valueOf(nodeId),
                                            String.valueOf(pId)});
                        }

                    }

                }
                row += db.delete(TABLE_USER_NODE,
                        "id = ?",
                        new String[]{node.getId()});
            }
        }
        Log.d("count12", String.valueOf(row + "_" + row2));
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }

    /**
     * Checks the node table, not user_node, for any row whose name equals the text ignoring case,
     * whatever its type or status. Example: "Rock" is found when a node is named "rock". Returns
     * true when one exists.
     */
    public boolean checkPlaylistName(String searchText) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean isExist = true;
        Cursor cursor = db.query(TABLE_NODE, null, "name=? COLLATE NOCASE",
                new String[]{searchText}, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Log.d("playlist name", cursor.getString(3));
        } else {
            isExist = false;
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return isExist;
    }
}

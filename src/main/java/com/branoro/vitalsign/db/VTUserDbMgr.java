/*
 * Keeps the app's user accounts, roles and the links between them in a local SQLite database,
 * reached through one shared helper instance. When the database is first created it builds three
 * tables and seeds four roles and two accounts. Any version change drops and rebuilds everything,
 * and each open re-seeds if the user table is empty. Callers pass plain passwords, which are
 * stored as SHA-256 hashes salted with the user's uid; credential checks recompute the hash the
 * same way. Rows are mapped to the nested User, Role and UserRole holders, and deletes clear link
 * rows before the row they point at.
 */
package com.branoro.vitalsign.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Extends SQLiteOpenHelper, so tables are created or rebuilt lazily on the first
 * getReadableDatabase or getWritableDatabase call, not in the constructor.
 */
public class VTUserDbMgr extends SQLiteOpenHelper {
    
    private static final String TAG = "VTUserDbMgr";
    
    // 数据库版本和名称
    private static final int DATABASE_VERSION = 3;
    /**
     * File name of the database inside the app's private database directory; changing it starts a
     * fresh, re-seeded database and leaves the old file behind.
     */
    private static final String DATABASE_NAME = "vtguard.usr";
    
    // 表名
    private static final String TABLE_USR = "usr";
    private static final String TABLE_ROLE = "role";
    private static final String TABLE_USRROLE = "usrrole";
    
    // usr 表字段
    private static final String KEY_UID = "uid";          // 用户唯一标识符
    private static final String KEY_NAME = "name";        // 用户名
    private static final String KEY_DISP = "disp";        // 显示名
    private static final String KEY_PW = "pw";            // 哈希密码 (SHA-256)
    private static final String KEY_SHIFT = "shift";      // 班次
    private static final String KEY_STATUS = "status";    // 状态
    private static final String KEY_CR = "cr";            // 创建时间 (yyyyMMddHHmmss)
    private static final String KEY_UP = "up";            // 修改时间 (yyyyMMddHHmmss)
    
    // role 表字段
    private static final String KEY_ID = "id";            // 角色ID
    
    // usrrole 表字段
    private static final String KEY_USR = "usr";          // 用户
    private static final String KEY_ROLE = "role";        // 角色
    
    /**
     * Shared helper created on first getInstance call; it holds the application context, so it can
     * outlive any activity that asked for it.
     */
    private static VTUserDbMgr instance;
    
    /**
     * Plain data holder for one usr row. Going in, pw is the plain password to hash; coming out of
     * cursorToUser, pw is the stored hash.
     */
    public static class User {
        public String uid;
        public String name;
        public String disp;
        public String pw;
        public String shift;
        public int status;
        public String cr;
        public String up;
        
        public User() {}
        
        /**
         * Both timestamps come from separate clock reads, so cr and up can differ by one second if
         * the call crosses a second boundary.
         */
        public User(String uid, String name, String disp, String pw, String shift, int status) {
            this.uid = uid;
            this.name = name;
            this.disp = disp;
            this.pw = pw;
            this.shift = shift;
            this.status = status;
            this.cr = getCurrentTimestamp();
            this.up = getCurrentTimestamp();
        }
        
        /**
         * Produces a 14-digit text stamp: 4-digit year, then month, day, 24-hour hour, minute and
         * second, each zero-padded to two digits.
         */
        private static String getCurrentTimestamp() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            return dateFormat.format(new Date());
        }
        
        @Override
        public String toString() {
            return "User{" +
                    "uid='" + uid + '\'' +
                    ", name='" + name + '\'' +
                    ", disp='" + disp + '\'' +
                    ", shift='" + shift + '\'' +
                    ", status=" + status +
                    ", cr='" + cr + '\'' +
                    ", up='" + up + '\'' +
                    '}';
        }
    }
    
    /**
     * Holder for one role row: uid is the text primary key used in links, while id is a separate
     * unique integer used for ordering and getRoleById.
     */
    public static class Role {
        public String uid;
        public String name;
        public int id;
        public String disp;
        
        public Role() {}
        
        public Role(String uid, String name, int id, String disp) {
            this.uid = uid;
            this.name = name;
            this.id = id;
            this.disp = disp;
        }
        
        @Override
        public String toString() {
            return "Role{" +
                    "uid='" + uid + '\'' +
                    ", name='" + name + '\'' +
                    ", id=" + id +
                    ", disp='" + disp + '\'' +
                    '}';
        }
    }
    
    /**
     * Holder for one link row; usr and role carry the uids of a user and a role, not their names.
     */
    public static class UserRole {
        public String usr;
        public String role;
        public String cr;
        
        public UserRole() {}
        
        public UserRole(String usr, String role, String cr) {
            this.usr = usr;
            this.role = role;
            this.cr = cr;
        }
        
        @Override
        public String toString() {
            return "UserRole{" +
                    "usr='" + usr + '\'' +
                    ", role='" + role + '\'' +
                    ", cr='" + cr + '\'' +
                    '}';
        }
    }
    
    /**
     * Private so that getInstance is the only way to build the helper and all callers share one
     * open database.
     */
    private VTUserDbMgr(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Synchronized so two threads cannot each build a helper on first use. The context is swapped
     * for the application context so no activity is held alive by the static field.
     */
    public static synchronized VTUserDbMgr getInstance(Context context) {
        if (instance == null) {
            instance = new VTUserDbMgr(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * Runs once, when the database file does not exist yet, inside the transaction that
     * SQLiteOpenHelper opens for creation.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建 usr 表
        String CREATE_USR_TABLE = "CREATE TABLE " + TABLE_USR + " (" +
                KEY_UID + " TEXT(32) PRIMARY KEY UNIQUE NOT NULL, " +
                KEY_NAME + " TEXT(16) NOT NULL UNIQUE, " +
                KEY_DISP + " TEXT(16), " +
                KEY_PW + " TEXT(100) NOT NULL, " +
                KEY_SHIFT + " TEXT(32), " +
                KEY_STATUS + " INTEGER, " +
                KEY_CR + " DATETIME(14), " +
                KEY_UP + " DATETIME(14)" +
                ")";
        
        // 创建 role 表
        String CREATE_ROLE_TABLE = "CREATE TABLE " + TABLE_ROLE + " (" +
                KEY_UID + " TEXT(32) PRIMARY KEY UNIQUE NOT NULL, " +
                KEY_NAME + " TEXT(16) NOT NULL UNIQUE, " +
                KEY_ID + " INTEGER UNIQUE NOT NULL, " +
                KEY_DISP + " TEXT(16)" +
                ")";
        
        // 创建 usrrole 表
        String CREATE_USRROLE_TABLE = "CREATE TABLE " + TABLE_USRROLE + " (" +
                KEY_USR + " TEXT(32), " +
                KEY_ROLE + " TEXT(32), " +
                KEY_CR + " DATETIME, " +
                "CONSTRAINT usrrole UNIQUE (usr, role) ON CONFLICT REPLACE" +
                ")";
        
        // The link table has no foreign keys. Its UNIQUE (usr, role) ON CONFLICT REPLACE clause
        // makes a repeated insert of the same pair replace the old row, so each pair appears at
        // most once and only cr is refreshed.
        db.execSQL(CREATE_USR_TABLE);
        db.execSQL(CREATE_ROLE_TABLE);
        db.execSQL(CREATE_USRROLE_TABLE);
        Log.d(TAG, "Database tables created");
        
        // 插入默认角色和默认用户
        seedDefaultData(db);
    }

    /**
     * Insert default roles and default users.
     * 插入默认角色和默认用户。
     * This is called from onCreate() and onOpen() to ensure data always exists.
     * 在 onCreate() 和 onOpen() 中调用，确保数据始终存在。
     */
    private void seedDefaultData(SQLiteDatabase db) {
        // One stamp is shared by every seeded row so they all carry the same creation and update
        // time.
        String now = getCurrentTimestamp();

        // Insert default roles
        String[][] defaultRoles = {
            {"admin", "1", "Admin"},
            {"doctor", "2", "Doctor"},
            {"nurse", "3", "Nurse"},
            {"technician", "4", "Technician"}
        };

        // Role uids are random, so they are kept in array order; index 0 is admin and index 3 is
        // technician, and the link inserts below depend on that order.
        String[] roleUids = new String[defaultRoles.length];
        for (int i = 0; i < defaultRoles.length; i++) {
            roleUids[i] = UUID.randomUUID().toString();
            ContentValues roleValues = new ContentValues();
            roleValues.put(KEY_UID, roleUids[i]);
            roleValues.put(KEY_NAME, defaultRoles[i][0]);
            // The numeric id is kept as a string in the table above and parsed here, giving ids 1
            // to 4.
            roleValues.put(KEY_ID, Integer.parseInt(defaultRoles[i][1]));
            roleValues.put(KEY_DISP, defaultRoles[i][2]);
            // The insert result is not checked; a clash on the unique name or id would return -1
            // and leave roleUids pointing at a uid that is not in the table.
            db.insert(TABLE_ROLE, null, roleValues);
        }

        // 创建 admin 用户，密码以 uid 加盐后做 SHA-256 哈希
        String adminUid = UUID.randomUUID().toString();
        ContentValues adminValues = new ContentValues();
        adminValues.put(KEY_UID, adminUid);
        adminValues.put(KEY_NAME, "admin");
        adminValues.put(KEY_DISP, "admin");
        // The seeded admin password is the plain text "admin", hashed with this row's own uid as
        // salt, so the stored hash differs on each device.
        adminValues.put(KEY_PW, hashPassword(adminUid, "admin"));
        adminValues.put(KEY_SHIFT, "0");
        adminValues.put(KEY_STATUS, 1);
        adminValues.put(KEY_CR, now);
        adminValues.put(KEY_UP, now);
        db.insert(TABLE_USR, null, adminValues);

        // Assign admin role to admin user
        ContentValues adminRoleValues = new ContentValues();
        adminRoleValues.put(KEY_USR, adminUid);
        // Index 0 of roleUids is the admin role, by the order of defaultRoles.
        adminRoleValues.put(KEY_ROLE, roleUids[0]); 
        adminRoleValues.put(KEY_CR, now);
        db.insert(TABLE_USRROLE, null, adminRoleValues);

        // 创建 bst 用户（技术员角色）
        // Its password is random, so the account stays closed until an administrator sets one.
        String bstUid = UUID.randomUUID().toString();
        ContentValues bstValues = new ContentValues();
        bstValues.put(KEY_UID, bstUid);
        bstValues.put(KEY_NAME, "bst");
        bstValues.put(KEY_DISP, "bst");
        // The plain password is a fresh random UUID that is hashed and then discarded, so no known
        // text matches the stored hash until updateUser sets a new one.
        bstValues.put(KEY_PW, hashPassword(bstUid, UUID.randomUUID().toString()));
        bstValues.put(KEY_SHIFT, "0");
        bstValues.put(KEY_STATUS, 1);
        bstValues.put(KEY_CR, now);
        bstValues.put(KEY_UP, now);
        db.insert(TABLE_USR, null, bstValues);

        // Assign technician role to bst user
        ContentValues bstRoleValues = new ContentValues();
        bstRoleValues.put(KEY_USR, bstUid);
        // Index 3 of roleUids is the technician role, by the order of defaultRoles.
        bstRoleValues.put(KEY_ROLE, roleUids[3]); // technician
        bstRoleValues.put(KEY_CR, now);
        db.insert(TABLE_USRROLE, null, bstRoleValues);

        Log.d(TAG, "Default roles and users seeded");
    }
    
    /**
     * Runs when DATABASE_VERSION is higher than the version stored in the file. Every table is
     * dropped and recreated with fresh seeds, so all users, roles and links are lost on any
     * version bump.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Link table first, then roles and users, so no step leaves link rows behind for rows
        // already gone.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USRROLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USR);
        onCreate(db);
    }

    /**
     * Ensure default data exists every time the database is opened.
     * 每次打开数据库时确保默认数据存在。
     * If the usr table is empty, insert default roles and users.
     * 如果 usr 表为空，插入默认角色和用户。
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open, after onCreate on a new file. A freshly created database already has
        // two users, so the re-seed below does not run twice.
        super.onOpen(db);
        // Check if the usr table has any rows
        android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_USR, null);
        // Stays 0 if the count query returns no row, which leads to a re-seed.
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        // Triggered when every user has been deleted, for example after clearAllData followed by a
        // later open. The singleton keeps its database open, so in a running process this check
        // only runs again when the database is reopened.
        if (count == 0) {
            // Table is empty, insert default data
            android.util.Log.w(TAG, "onOpen: usr table empty, re-seeding defaults");
            // Clear leftover usrrole and role records before re-seeding
            db.delete(TABLE_USRROLE, null, null);
            // Roles must be cleared before re-seeding because role name and id are UNIQUE;
            // otherwise the seeded role inserts would fail and the new links would point at
            // missing role uids.
            db.delete(TABLE_ROLE, null, null);
            seedDefaultData(db);
        }
    }
    
    // ==================== User Operations ====================
    
    public long insertUser(User user) {
        // Expects user.pw to be plain text and user.uid to be set, because the uid is the salt.
        // Returns the new row id, or -1 when the insert fails, for example on a duplicate uid or
        // name.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_UID, user.uid);
        values.put(KEY_NAME, user.name);
        values.put(KEY_DISP, user.disp);
        // The salt is this user's uid; verifyUserCredentials reads the uid back from the row, so
        // the uid must not change after the hash is stored.
        values.put(KEY_PW, hashPassword(user.uid, user.pw));
        values.put(KEY_SHIFT, user.shift);
        values.put(KEY_STATUS, user.status);
        values.put(KEY_CR, user.cr);
        values.put(KEY_UP, user.up);
        
        // No link rows are added here; roles are given separately through assignRoleToUser.
        long result = db.insert(TABLE_USR, null, values);
        Log.d(TAG, "User inserted: " + user.name + ", result: " + result);
        return result;
    }
    
    /**
     * Matches the row by uid and rewrites name, disp, shift and status; cr is never touched. pw
     * must be plain text or null. A User read back from this class carries the stored hash in pw,
     * so set pw to null before passing it back unless the password is meant to change. Returns the
     * number of rows changed, 0 if the uid is unknown.
     */
    public int updateUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, user.name);
        values.put(KEY_DISP, user.disp);
        // Only update password if it's not null (for password updates)
        if (user.pw != null) {
            values.put(KEY_PW, hashPassword(user.uid, user.pw));
        }
        values.put(KEY_SHIFT, user.shift);
        values.put(KEY_STATUS, user.status);
        // up is stamped here, so any value the caller put in user.up is ignored.
        values.put(KEY_UP, getCurrentTimestamp());
        
        // Rewriting the password hash needs the same uid as the salt; the uid is only used to find
        // the row and is never itself changed.
        int result = db.update(TABLE_USR, values, KEY_UID + " = ?", new String[]{user.uid});
        Log.d(TAG, "User updated: " + user.uid + ", rows affected: " + result);
        return result;
    }
    
    public int deleteUser(String uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // 删除用户时也删除相关的角色关联
        db.delete(TABLE_USRROLE, KEY_USR + " = ?", new String[]{uid});
        // Link rows are removed first. The return value counts only usr rows: 1 if the user
        // existed, otherwise 0.
        int result = db.delete(TABLE_USR, KEY_UID + " = ?", new String[]{uid});
        Log.d(TAG, "User deleted: " + uid + ", rows affected: " + result);
        return result;
    }
    
    /**
     * Returns null when no row has this uid. Because uid is the primary key, at most one row can
     * match.
     */
    public User getUserByUid(String uid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_USR, null, KEY_UID + " = ?", new String[]{uid}, null, null, null);
        User user = null;
        if (cursor != null && cursor.moveToFirst()) {
            user = cursorToUser(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return user;
    }
    
    /**
     * name is UNIQUE, so at most one row matches; returns null when none does. The match is exact,
     * with SQLite's default case-sensitive text comparison.
     */
    public User getUserByName(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_USR, null, KEY_NAME + " = ?", new String[]{name}, null, null, null);
        User user = null;
        if (cursor != null && cursor.moveToFirst()) {
            user = cursorToUser(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return user;
    }
    
    /**
     * Returns every user in SQLite's natural row order, or an empty list for an empty table, never
     * null.
     */
    public List<User> getAllUsers() {
        List<User> users = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_USR;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor.moveToFirst()) {
            do {
                users.add(cursorToUser(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return users;
    }
    
    /**
     * Status is passed as a text argument; the INTEGER affinity of the status column lets SQLite
     * compare it numerically, so a status of 1 matches rows stored as 1.
     */
    public List<User> getUsersByStatus(int status) {
        List<User> users = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_USR, null, KEY_STATUS + " = ?",
                new String[]{String.valueOf(status)}, null, null, null);
        
        if (cursor.moveToFirst()) {
            do {
                users.add(cursorToUser(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return users;
    }
    
    // 验证用户密码
    public boolean verifyUserCredentials(String name, String password) {
        // An unknown name gives false without hashing. Otherwise the given password is hashed with
        // the stored uid and compared as lowercase hex text with the stored hash.
        User user = getUserByName(name);
        if (user == null) {
            return false;
        }

        // 使用 SHA-256 辅助哈希验证密码（加盐为 uid）
        return hashPassword(user.uid, password).equals(user.pw);
    }
    
    // ==================== Role Operations ====================
    
    public long insertRole(Role role) {
        // Returns the new row id, or -1 when uid, name or id clashes with an existing role.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_UID, role.uid);
        values.put(KEY_NAME, role.name);
        values.put(KEY_ID, role.id);
        values.put(KEY_DISP, role.disp);
        
        long result = db.insert(TABLE_ROLE, null, values);
        Log.d(TAG, "Role inserted: " + role.name + ", result: " + result);
        return result;
    }
    
    /**
     * Matches by uid and can change name, id and disp; links refer to the uid, so they stay valid
     * after this update.
     */
    public int updateRole(Role role) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, role.name);
        values.put(KEY_ID, role.id);
        values.put(KEY_DISP, role.disp);
        
        int result = db.update(TABLE_ROLE, values, KEY_UID + " = ?", new String[]{role.uid});
        Log.d(TAG, "Role updated: " + role.uid + ", rows affected: " + result);
        return result;
    }
    
    /**
     * Link rows naming this role are removed first, so no user keeps a link to a role that no
     * longer exists. Returns only the count of role rows deleted.
     */
    public int deleteRole(String uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // 删除角色时也删除相关的用户角色关联
        db.delete(TABLE_USRROLE, KEY_ROLE + " = ?", new String[]{uid});
        int result = db.delete(TABLE_ROLE, KEY_UID + " = ?", new String[]{uid});
        Log.d(TAG, "Role deleted: " + uid + ", rows affected: " + result);
        return result;
    }
    
    /**
     * Returns null when no role has this uid.
     */
    public Role getRoleByUid(String uid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_ROLE, null, KEY_UID + " = ?", new String[]{uid}, null, null, null);
        Role role = null;
        if (cursor != null && cursor.moveToFirst()) {
            role = cursorToRole(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return role;
    }
    
    /**
     * id is UNIQUE, so at most one role matches; with the seeded data, id 1 returns the admin
     * role.
     */
    public Role getRoleById(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_ROLE, null, KEY_ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        Role role = null;
        if (cursor != null && cursor.moveToFirst()) {
            role = cursorToRole(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return role;
    }
    
    /**
     * Returns null for an unknown name; the match is exact text comparison.
     */
    public Role getRoleByName(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_ROLE, null, KEY_NAME + " = ?", new String[]{name}, null, null, null);
        Role role = null;
        if (cursor != null && cursor.moveToFirst()) {
            role = cursorToRole(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return role;
    }
    
    public List<Role> getAllRoles() {
        List<Role> roles = new ArrayList<>();
        // Sorted by the numeric id, so seeded roles come back as admin, doctor, nurse, technician.
        String selectQuery = "SELECT * FROM " + TABLE_ROLE + " ORDER BY " + KEY_ID;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor.moveToFirst()) {
            do {
                roles.add(cursorToRole(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return roles;
    }
    
    // ==================== UserRole Operations ====================
    
    public long assignRoleToUser(String userUid, String roleUid) {
        // Neither uid is checked against usr or role, so a link can name a missing user or role.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_USR, userUid);
        values.put(KEY_ROLE, roleUid);
        values.put(KEY_CR, getCurrentTimestamp());
        
        // Because of ON CONFLICT REPLACE on (usr, role), assigning a role the user already has
        // replaces the old row with a new cr rather than failing.
        long result = db.insert(TABLE_USRROLE, null, values);
        Log.d(TAG, "Role assigned: user=" + userUid + ", role=" + roleUid + ", result: " + result);
        return result;
    }
    
    /**
     * Removes at most one row, since each (usr, role) pair is unique; returns 0 if the user did
     * not have the role.
     */
    public int removeRoleFromUser(String userUid, String roleUid) {
        SQLiteDatabase db = this.getWritableDatabase();
        int result = db.delete(TABLE_USRROLE, KEY_USR + " = ? AND " + KEY_ROLE + " = ?",
                new String[]{userUid, roleUid});
        Log.d(TAG, "Role removed: user=" + userUid + ", role=" + roleUid + ", rows affected: " + result);
        return result;
    }
    
    /**
     * Leaves the user row and role rows untouched; returns how many links were removed.
     */
    public int removeAllRolesFromUser(String userUid) {
        SQLiteDatabase db = this.getWritableDatabase();
        int result = db.delete(TABLE_USRROLE, KEY_USR + " = ?", new String[]{userUid});
        Log.d(TAG, "All roles removed from user: " + userUid + ", rows affected: " + result);
        return result;
    }
    
    public List<Role> getUserRoles(String userUid) {
        List<Role> roles = new ArrayList<>();
        // The inner join drops links whose role uid has no role row, so roles deleted outside
        // deleteRole are simply not returned.
        String query = "SELECT r.* FROM " + TABLE_ROLE + " r " +
                "INNER JOIN " + TABLE_USRROLE + " ur ON r." + KEY_UID + " = ur." + KEY_ROLE + " " +
                "WHERE ur." + KEY_USR + " = ?";
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{userUid});
        
        if (cursor.moveToFirst()) {
            do {
                roles.add(cursorToRole(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return roles;
    }
    
    public List<User> getUsersByRole(String roleUid) {
        List<User> users = new ArrayList<>();
        // Same join the other way round; r.* or u.* keeps unqualified column names, so
        // cursorToUser and cursorToRole find their columns.
        String query = "SELECT u.* FROM " + TABLE_USR + " u " +
                "INNER JOIN " + TABLE_USRROLE + " ur ON u." + KEY_UID + " = ur." + KEY_USR + " " +
                "WHERE ur." + KEY_ROLE + " = ?";
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{roleUid});
        
        if (cursor.moveToFirst()) {
            do {
                users.add(cursorToUser(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return users;
    }
    
    public boolean userHasRole(String userUid, String roleUid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_USRROLE, null,
                KEY_USR + " = ? AND " + KEY_ROLE + " = ?",
                new String[]{userUid, roleUid}, null, null, null);
        // A count above zero means linked; at most one row can exist per pair.
        boolean result = (cursor != null && cursor.getCount() > 0);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
    
    /**
     * Returns the raw link rows, including any whose user or role no longer exists.
     */
    public List<UserRole> getAllUserRoles() {
        List<UserRole> userRoles = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_USRROLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor.moveToFirst()) {
            do {
                userRoles.add(cursorToUserRole(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return userRoles;
    }
    
    // ==================== Helper Methods ====================
    
    private User cursorToUser(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column, so
        // callers must select every usr column, as SELECT * and u.* do.
        User user = new User();
        user.uid = cursor.getString(cursor.getColumnIndexOrThrow(KEY_UID));
        user.name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME));
        user.disp = cursor.getString(cursor.getColumnIndexOrThrow(KEY_DISP));
        user.pw = cursor.getString(cursor.getColumnIndexOrThrow(KEY_PW));
        user.shift = cursor.getString(cursor.getColumnIndexOrThrow(KEY_SHIFT));
        user.status = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_STATUS));
        user.cr = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CR));
        user.up = cursor.getString(cursor.getColumnIndexOrThrow(KEY_UP));
        return user;
    }
    
    /**
     * Same mapping rule for role rows; id is read as an int, matching its INTEGER column.
     */
    private Role cursorToRole(Cursor cursor) {
        Role role = new Role();
        role.uid = cursor.getString(cursor.getColumnIndexOrThrow(KEY_UID));
        role.name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME));
        role.id = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID));
        role.disp = cursor.getString(cursor.getColumnIndexOrThrow(KEY_DISP));
        return role;
    }
    
    /**
     * cr is read as text even though the column is declared DATETIME, matching the 14-digit stamps
     * written by assignRoleToUser and the seeding step.
     */
    private UserRole cursorToUserRole(Cursor cursor) {
        UserRole userRole = new UserRole();
        userRole.usr = cursor.getString(cursor.getColumnIndexOrThrow(KEY_USR));
        userRole.role = cursor.getString(cursor.getColumnIndexOrThrow(KEY_ROLE));
        userRole.cr = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CR));
        return userRole;
    }

    // 使用 SHA-256 生成以 uid 加盐的哈希密码（小写十六进制）。
    private static String hashPassword(String uid, String password) {
        try {
            // SHA-256 yields 32 bytes, which become a 64-character lowercase hex string.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // 以 uid 作为盐拼接在密码前
            String salt = uid + password;
            byte[] hashBytes = digest.digest(salt.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte b : hashBytes) {
                // %02x on a byte formats it as two unsigned hex digits: byte -1 becomes "ff" and
                // byte 10 becomes "0a", so each byte adds exactly two characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // 如果 SHA-256 不可用（理论上不会出现），退回到原始密码
            Log.e(TAG, "hashPassword: SHA-256 not available", e);
            // In this branch the plain password itself is returned and stored.
            // verifyUserCredentials goes through the same method, so checks still match for as
            // long as this branch is taken.
            return password;
        }
    }

    /**
     * Same 14-digit format as User's stamp; a new formatter is built on each call because
     * SimpleDateFormat instances are not thread-safe.
     */
    private String getCurrentTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return dateFormat.format(new Date());
    }
    
    // ==================== Utility Methods ====================
    
    public int getUserCount() {
        // Counts rows directly with COUNT(*), so no user rows are mapped; returns 0 if the query
        // yields no row.
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_USR;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }
    
    /**
     * Same counting pattern for the role table.
     */
    public int getRoleCount() {
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_ROLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }
    
    public void clearAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes link rows, then roles, then users. The open connection is not reseeded; default
        // data returns only the next time the database is opened and onOpen finds the user table
        // empty.
        db.delete(TABLE_USRROLE, null, null);
        db.delete(TABLE_ROLE, null, null);
        db.delete(TABLE_USR, null, null);
        Log.d(TAG, "All data cleared");
    }
}

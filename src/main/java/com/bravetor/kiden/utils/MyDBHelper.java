/*
 * Creates the app's local SQLite schema of five tables: a temporary chat list, chat messages, the
 * signed-in user's profile, comment replies and post drafts. SQLiteOpenHelper calls onCreate the
 * first time the database file is opened, and all five CREATE statements run there in sequence. No
 * column has a key or constraint, so every table accepts nulls and duplicate ids.
 */
package com.bravetor.kiden.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
    private Context mContext;

    /**
     * The date column is declared datetime, which SQLite maps to NUMERIC affinity, so the stored
     * form depends on what callers insert.
     */
    private static final String CREATE_TRMP_CHATLIST = "create table gx_tempMessage(" + "id integer," + "myCode text,"
            + "friendName text," + "friendCode text," + "deletestatu text," + "msgtype text," + "headImg text,"
            + "message text," + "type text," + "date datetime," + "isConcerned text," + "userType text)";

    private static final String CREATE_MESSAGE = "create table gx_message(" + "id integer," + "fromUser text,"
            + "fromUserName text," + "toUser text," + "isRead text," + "type text," + "message text,"
            + "msgtype text," + "headimg text," + "date datetime," + "sendType text,"
            + "isConcerned text," + "isPulledBlack text)";

    private static final String CREATE_PERSON_ONLY = "create table gx_personal(" + "id integer," + "usercode text,"
            + "password text,"   + "username text,"   + "personphoto text,"
            + "sex text,"   +  "signa text,"   + "ilevel text,"   + "expvalue text,"
            + "webupdaatetime text,"   + "isbigvideo text,"   + "date datetime)";

    /**
     * The name and version are handed to SQLiteOpenHelper. The file is opened only on the first
     * getWritableDatabase or getReadableDatabase call, and onCreate runs then if the file is new.
     */
    public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    /**
     * Unlike the other tables, id here is text, and every column is text, so numeric ids are
     * stored as strings.
     */
    private static final String CREATE_COMMENT_REPLY = "create table gx_comment_reply(" + "id text,CommentType text,"
            + "cmcmUserCode text,UserType text,sendTime text," + "MotoMsgID text," + "MotoMsgNickname text,"
            + "MotoMsgvcTile text," + "MotoMsgiContent text," + "MotoMsgPicturePath text," + "MotoMsgVideoPath text,"
            + "MotoMsgVoicePath text," + "MotoMsgmType text," + "bycmCommentID text," + "bycmMotoMsg text,"
            + "bycmComment text," + "bycmUserName text," + "bycmPicturePath text," + "bycmVoicePath text,"
            + "ifmycm text," + "cmcmUserName text," + "cmcmuserphoto text," + "ifmyfans text," + "Comment text,"
            + "PicturePath text," + "VoicePath text," + "SendFlag text,"
                    + "ReadFlag text)";

    private static final String CREATE_TEMP_DRAFT = "create table gx_tempDraft(" + "id integer," + "forumID text,"
            + "commentID text," + "draftContent text," + "CreateBy text," + "CreateTime text,"+ "draftPic text,"+ "draftVoice text,"+ "draftAT text)";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside one transaction, so if any of these statements
        // throws, none of the tables are kept.
        db.execSQL(CREATE_TRMP_CHATLIST);
        db.execSQL(CREATE_MESSAGE);
        db.execSQL(CREATE_PERSON_ONLY );
        db.execSQL(CREATE_COMMENT_REPLY);
        db.execSQL(CREATE_TEMP_DRAFT);
    }

    /**
     * Called when the constructor's version is higher than the stored one. The body is empty, so
     * edits to the CREATE strings above reach only newly created databases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}

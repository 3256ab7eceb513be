/*
 * Stores the app's synced content in SQLite: channel groups and channels, content pages and their
 * blocks, layout elements, profile definitions and answers, notifications and image media. One
 * shared helper, made by getInstance, opens the database; onCreate builds the schema for new files
 * and onUpgrade migrates older ones. saveSyncData writes a whole sync payload in one transaction
 * through the private save and delete methods. The public readers rebuild model objects by reading
 * columns by position, so the column order in the CREATE statements must match the readers. Delete
 * triggers cascade from channels to pages to blocks and their child rows, and about and help pages
 * remove their linked pages the same way.
 */
package com.aldezo.main.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.aldezo.main.alert.Alignment;
import com.aldezo.main.alert.AboutPage;
import com.aldezo.main.alert.Media;
import com.aldezo.main.alert.Caption;
import com.aldezo.main.alert.ManagerElement;
import com.aldezo.main.alert.BlockLabel;
import com.aldezo.main.alert.SecurityQuestion;
import com.aldezo.main.alert.Dataset;
import com.aldezo.main.alert.PhoneContact;
import com.aldezo.main.alert.IceContact;
import com.aldezo.main.alert.FieldDef;
import com.aldezo.main.alert.FieldValue;
import com.aldezo.main.alert.FontStyle;
import com.aldezo.main.alert.Group;
import com.aldezo.main.alert.BlockImage;
import com.aldezo.main.alert.Channel;
import com.aldezo.main.alert.Label;
import com.aldezo.main.alert.LayoutElement;
import com.aldezo.main.alert.SpacerElement;
import com.aldezo.main.alert.ListDef;
import com.aldezo.main.alert.ListItem;
import com.aldezo.main.alert.LayoutChild;
import com.aldezo.main.alert.ModelBase;
import com.aldezo.main.alert.ChannelGroup;
import com.aldezo.main.alert.BlockTextArea;
import com.aldezo.main.alert.ImageElement;
import com.aldezo.main.alert.AgentNotification;
import com.aldezo.main.alert.Block;
import com.aldezo.main.alert.ContentPage;
import com.aldezo.main.alert.TextAreaElement;
import com.aldezo.main.alert.BlocksRemaining;
import com.aldezo.main.alert.LabelElement;
import com.aldezo.main.alert.ChannelStatusType;
import com.aldezo.main.alert.HelpPage;
import com.aldezo.main.util.DateFormatter;
import com.aldezo.main.util.EmailValidator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The framework opens the file lazily. The first getWritableDatabase or getReadableDatabase call
 * runs onCreate for a new file, or onUpgrade when the stored version is below DATABASE_VERSION, so
 * the schema methods below never run from the constructor.
 */
public class ContentDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Process-wide helper shared by every caller. It stays null until the first getInstance call
     * and is then reused, so all callers work on one SQLiteOpenHelper and the one database
     * connection it caches.
     */
    private static ContentDatabaseHelper instance;

    /**
     * Returns the shared helper, creating it on first use. The application context is passed on,
     * so the static instance keeps no reference to the Activity or Service that happened to call
     * first.
     */
    public static ContentDatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new ContentDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    private static final String DATABASE_NAME = "content_database.db";
    /**
     * SQLiteOpenHelper stores this number in the database file. Raising it makes the next open
     * call onUpgrade with the old number, and each step there decides whether to run by comparing
     * oldVersion against the version that changed the schema.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * These table names are built into existing database files and into the trigger bodies created
     * in onCreate. Renaming a constant without a migration step leaves the old table in place
     * while the code looks for one that isn't there.
     */
    private static final String HELP_PAGE_TABLE = "_table_help_page";
    private static final String ABOUT_PAGE_TABLE = "table_about_page";
    private static final String GROUP_TABLE = "table_group";
    private static final String GROUP_LINK_TABLE = "table_group_link";
    private static final String CHANNEL_TABLE = "table_channel";
    private static final String CHANNEL_STATUS_TABLE = "table_channel_status";
    private static final String PAGE_TABLE = "table_page";
    private static final String STATUS_TABLE = "table_status";
    private static final String BLOCK_TABLE = "table_block";
    private static final String LABEL_TABLE = "table_label";
    private static final String TEXT_AREA_TABLE = "table_text_area";
    private static final String BLOCK_IMAGE_TABLE = "table_block_image";
    private static final String LAYOUT_MANAGER_TABLE = "table_layout_manager";
    private static final String LAYOUT_IMAGE_TABLE = "table_layout_image";
    private static final String LAYOUT_LABEL_TABLE = "table_layout_label";
    private static final String LAYOUT_SPACER_TABLE = "table_layout_spacer";
    private static final String LAYOUT_TEXT_AREA_TABLE = "table_layout_text_area";
    private static final String LAYOUT_CHILD_TABLE = "table_layout_child";
    private static final String BLOCK_HEIGHT_TABLE = "table_block_height";

    private static final String PROFILE_GROUP_TABLE = "table_profile_group";
    private static final String PROFILE_FIELD_TABLE = "table_profile_field";
    private static final String PROFILE_LABEL_TABLE = "table_profile_label";
    private static final String PROFILE_LIST_TABLE = "table_profile_list";
    private static final String PROFILE_LIST_ITEM_TABLE = "table_profile_list_item";
    private static final String PROFILE_VALUES_TABLE = "table_profile_values";
    private static final String PROFILE_CUSTOM_LABEL_TABLE = "table_profile_custom_label";

    private static final String BLOCKS_REMAINING_TABLE = "table_blocks_remaining";
    private static final String NOTIFICATIONS_TABLE = "table_notifications";
    private static final String IMAGE_MEDIA_TABLE = "image_media";

    /**
     * The readers fetch columns by position, so the column order in these CREATE strings is part
     * of the contract: getBlocksRemaining reads id, page_id, blocks_remaining, from date, from id,
     * to date and to id as indexes 0 to 6. Ids are autoincremented when saveBlocksRemaining leaves
     * id out.
     */
    private String blocksRemainingTableSql = "CREATE TABLE " + BLOCKS_REMAINING_TABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "page_id INTEGER,blocks_remaining INTEGER,from_block_date TEXT,from_block_id INTEGER," +
            "to_block_date TEXT,to_block_id INTEGER)";

    /**
     * Custom labels have no natural key. getCustomLabel finds them by group_id plus sort_order,
     * and each save adds a row with a fresh id.
     */
    private String profileCustomLabelTableSql = "CREATE TABLE " + PROFILE_CUSTOM_LABEL_TABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "label TEXT,sort_order INTEGER,group_id INTEGER)";

    /**
     * Holds one row per profile answer, identified by field_id and sort_order, where sort_order
     * numbers repeated entries from 1 upward. The autoincrement id is never supplied on save, so
     * every replace into this table adds a row.
     */
    private String profileValuesTableSql = "CREATE TABLE " + PROFILE_VALUES_TABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "field_id INTEGER,sort_order INTEGER,value VALUE)";

    /**
     * item_id comes from the synced data rather than being generated, so saving the same item
     * again replaces its row. getProfileListItems reads indexes 0 to 2 as item_id, name and
     * sort_order.
     */
    private String profileListItemTableSql = "CREATE TABLE " + PROFILE_LIST_ITEM_TABLE + "(item_id INTEGER PRIMARY KEY," +
            "name TEXT,sort_order INTEGER,list_id INTEGER)";

    /**
     * sort_column_name is checked against the list item table's real column names before it is
     * used in an ORDER BY. conditional_list_set_item_id sits last because the version 4 upgrade
     * appends it with ALTER TABLE.
     */
    private String profileListTableSql = "CREATE TABLE " + PROFILE_LIST_TABLE + "(list_id INTEGER PRIMARY KEY," +
            "name TEXT,list_selection TEXT,sort_column_name TEXT,sort_ascending INTEGER," +
            "conditional_list_set_item_id INTEGER)";

    private String profileLabelTableSql = "CREATE TABLE " + PROFILE_LABEL_TABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "label TEXT,sort_order INTEGER,group_id INTEGER)";

    /**
     * ALTER TABLE ADD COLUMN always appends, so a column added by an upgrade must also be last
     * here. Otherwise new and upgraded installs would disagree on the positions getProfileFields
     * reads, where tag is index 8 after the version 8 step.
     */
    private String profileFieldTableSql = "CREATE TABLE " + PROFILE_FIELD_TABLE + "(id INTEGER PRIMARY KEY," +
            "group_id INTEGER,name TEXT,sort_order INTEGER,required INTEGER,validation_type TEXT," +
            "validation_length INTEGER,list_id INTEGER,tag TEXT)";

    /**
     * parent_id is read back with getInt, so a group saved with no parent comes back with parent
     * id 0.
     */
    private String profileGroupTableSql = "CREATE TABLE " + PROFILE_GROUP_TABLE + "(group_id INTEGER PRIMARY KEY,name TEXT," +
            "sort_order INTEGER,limit_limit INTEGER,parent_id INTEGER)";

    /**
     * Caches a measured height per block and orientation; the composite key allows one height for
     * each orientation of a block. Rows are dropped when the block is deleted, through
     * on_block_delete, or when a sync changes the block's visible content.
     */
    private String blockHeightTableSql = "CREATE TABLE " + BLOCK_HEIGHT_TABLE + "(block_id INTEGER," +
            "orientation TEXT,height INTEGER, PRIMARY KEY (block_id,orientation))";

    /**
     * layout_id alone is the key, so each layout element has exactly one parent. iIndex orders a
     * parent's children in getLayoutChildren, and layout_type names the kind of element whose own
     * settings live in another table.
     */
    private String layoutChildTableSql = "CREATE TABLE " + LAYOUT_CHILD_TABLE + "(layout_id INTEGER PRIMARY KEY," +
            "iIndex INTEGER,parent_id INTEGER,layout_type TEXT)";

    /**
     * The layout readers rely on this order: width at 1, height_maximum at 2 before height_minimum
     * at 3, then margins right, left, bottom and top at 4 to 7, and background color at 8. The
     * save methods write by column name, so only the readers depend on it.
     */
    private String layoutManagerTableSql = "CREATE TABLE " + LAYOUT_MANAGER_TABLE + "(layout_id INTEGER PRIMARY KEY," +
            "width REAL,height_maximum REAL,height_minimum REAL,margin_right REAL," +
            "margin_left REAL,margin_bottom REAL,margin_top REAL,background_color LONG,orientation TEXT)";

    private String layoutSpacerTableSql = "CREATE TABLE " + LAYOUT_SPACER_TABLE + "(layout_id INTEGER PRIMARY KEY," +
            "width REAL,height_maximum REAL,height_minimum REAL,margin_right REAL," +
            "margin_left REAL,margin_bottom REAL,margin_top REAL,background_color LONG)";

    private String layoutImageTableSql = "CREATE TABLE " + LAYOUT_IMAGE_TABLE + "(layout_id INTEGER PRIMARY KEY," +
            "width REAL,height_maximum REAL,height_minimum REAL,margin_right REAL," +
            "margin_left REAL,margin_bottom REAL,margin_top REAL,background_color LONG)";

    /**
     * Same geometry columns as the layout manager, followed by text_text at 9, alignment at 10,
     * font at 11, font_color at 12, font_size at 13 and font_style at 14, as getLayoutLabel reads
     * them.
     */
    private String layoutLabelTableSql = "CREATE TABLE " + LAYOUT_LABEL_TABLE + "(layout_id INTEGER PRIMARY KEY," +
            "width REAL,height_maximum REAL,height_minimum REAL,margin_right REAL," +
            "margin_left REAL,margin_bottom REAL,margin_top REAL,background_color LONG," +
            "text_text TEXT,alignment TEXT,font TEXT,font_color LONG,font_size INTEGER,font_style TEXT)";

    /**
     * Identical to the label layout table plus wysiwygEnabled at index 15. SQLite stores the
     * BOOLEAN as 0 or 1, and getLayoutTextArea turns any value above 0 into true.
     */
    private String layoutTextAreaTableSql = "CREATE TABLE " + LAYOUT_TEXT_AREA_TABLE + "(layout_id INTEGER PRIMARY KEY," +
            "width REAL,height_maximum REAL,height_minimum REAL,margin_right REAL," +
            "margin_left REAL,margin_bottom REAL,margin_top REAL,background_color LONG," +
            "text_text TEXT,alignment TEXT,font TEXT,font_color LONG,font_size INTEGER,font_style TEXT,wysiwygEnabled BOOLEAN)";

    /**
     * Keyed by layout element and block together, so one layout element appears once per block.
     * image_media_id is last because the version 6 upgrade appends it.
     */
    private String blockImageTableSql = "CREATE TABLE " + BLOCK_IMAGE_TABLE + "(layout_id INTEGER," +
            "block_id INTEGER,hidden INTEGER,aspect_ratio REAL,image_url TEXT,image_media_id INTEGER, PRIMARY KEY (layout_id,block_id))";

    /**
     * pinned is written from a Java boolean, which ContentValues stores as 1 or 0. getBlocks reads
     * index 2 and treats exactly 1 as pinned.
     */
    private String blockTableSql = "CREATE TABLE " + BLOCK_TABLE + "(block_id INTEGER PRIMARY KEY,page_id INTEGER," +
            "pinned BOOLEAN,sort_order INTEGER,last_modified LONG,layout_manager_id INTEGER)";

    /**
     * action_type holds the enum name written by saveLabel and is turned back with
     * BlockLabel.ActionType.valueOf, so any other stored text makes getLabel throw
     * IllegalArgumentException.
     */
    private String labelTableSql = "CREATE TABLE " + LABEL_TABLE + "(layout_id INTEGER," +
            "block_id INTEGER,text_text TEXT,hidden INTEGER,action_type TEXT," +
            "action_data TEXT, PRIMARY KEY (layout_id,block_id))";

    private String textAreaTableSql = "CREATE TABLE " + TEXT_AREA_TABLE + "(layout_id INTEGER," +
            "block_id INTEGER,text_text TEXT,hidden INTEGER, PRIMARY KEY (layout_id,block_id))";

    /**
     * One status per channel: channel_id is the key, so setChannelStatus replaces the previous
     * status rather than adding a second one.
     */
    private String statusTableSql = "CREATE TABLE " + STATUS_TABLE + "(channel_id INTEGER PRIMARY KEY," +
            "channel_status_id INTEGER)";

    /**
     * channel_id is null for pages saved with channel id 0, and such pages never match the
     * channel_id equality in getPages. sort_blocks holds a ContentPage.SortOrder name.
     */
    private String pageTableSql = "CREATE TABLE " + PAGE_TABLE + "(page_id INTEGER PRIMARY KEY," +
            "name TEXT,sort_order INTEGER,channel_id INTEGER,image TEXT,sort_blocks TEXT,image_media_id INTEGER)";

    /**
     * isDefault and hidden are stored as 0 or 1, and getChannelStatuses reads them back with
     * greater-than-zero tests.
     */
    private String channelStatusTableSql = "CREATE TABLE " + CHANNEL_STATUS_TABLE + "(channel_status_id INTEGER PRIMARY KEY," +
            "name TEXT,isDefault BOOLEAN,textcolor LONG,background_color LONG,hidden BOOLEAN)";

    /**
     * The label4 columns and image_media_id follow sort_order because the upgrades from version 1
     * and from versions below 6 append them. getChannel and the channel list readers rely on
     * indexes 12, 13 and 14 for them.
     */
    private String channelTableSql = "CREATE TABLE " + CHANNEL_TABLE + "(channel_id INTEGER PRIMARY KEY," +
            "group_id INTEGER,name TEXT,label1_title TEXT,label1_text TEXT,label2_title TEXT," +
            "label2_text TEXT,label3_title TEXT,label3_text TEXT,image TEXT,description TEXT," +
            "sort_order INTEGER,label4_title TEXT,label4_text TEXT,image_media_id INTEGER)";

    /**
     * Read by position in getGroup and getGroups, with image_media_id at index 11.
     */
    private String groupTableSql = "CREATE TABLE " + GROUP_TABLE + "(group_id INTEGER PRIMARY KEY," +
            "name TEXT,label1_title TEXT,label1_text TEXT,label2_title TEXT," +
            "label2_text TEXT,label3_title TEXT,label3_text TEXT,image TEXT," +
            "description TEXT,sort_order INTEGER,image_media_id INTEGER)";

    /**
     * page_id points at the page row holding this help page's content. Deleting a help page row
     * deletes that page through the on_help_page_delete trigger.
     */
    private String helpPageTableSql = "CREATE TABLE " + HELP_PAGE_TABLE + "(help_page_id INTEGER PRIMARY KEY," +
            "name TEXT,image TEXT,sort_order INTEGER,page_id INTEGER,page_name TEXT," +
            "last_modified TEXT,image_width INTEGER,image_height INTEGER,image_media_id INTEGER)";

    /**
     * Same layout as the help page table, with about_page_id as the key and the
     * on_about_page_delete trigger removing the linked page.
     */
    private String aboutPageTableSql = "CREATE TABLE " + ABOUT_PAGE_TABLE + "(about_page_id INTEGER PRIMARY KEY," +
            "name TEXT,image TEXT,sort_order INTEGER,page_id INTEGER,page_name TEXT," +
            "last_modified TEXT,image_width INTEGER,image_height INTEGER,image_media_id INTEGER)";

    /**
     * DATE is text, so the newest-first order in getNotifications is a string comparison. It is
     * correct only for date strings that sort lexically, such as fixed-width year-first formats.
     */
    private String notificationsTableSql = "CREATE TABLE " + NOTIFICATIONS_TABLE + "(id INTEGER PRIMARY KEY,text_text TEXT," +
            "DATE TEXT,read INTEGER)";

    /**
     * The crop values are stored as text and matched as text in saveImageMedia, so two crops match
     * only when their strings are identical; "0" and "0.0", for example, count as different.
     */
    private String imageMediaTableSql = "CREATE TABLE " + IMAGE_MEDIA_TABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "name TEXT,extension TEXT,url TEXT,crop_x TEXT,crop_y TEXT,crop_width TEXT,crop_height TEXT )";
            
    /**
     * Private so that getInstance is the only way to create the helper. DATABASE_VERSION tells
     * SQLiteOpenHelper which upgrade steps are still due.
     */
    private ContentDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, inside the framework's transaction, when the database file has no version yet. It
     * builds the current schema directly, so none of the onUpgrade steps apply to new installs.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        database.execSQL(helpPageTableSql);
        database.execSQL(aboutPageTableSql);
        database.execSQL(groupTableSql);
        // The link table has no key or uniqueness, so the same parent and child pair can be stored
        // twice. saveGroup clears a parent's links before writing them, which keeps one row per
        // pair.
        database.execSQL("CREATE TABLE " + GROUP_LINK_TABLE + "(parent_group_id INTEGER,child_group_id INTEGER)");
        database.execSQL(channelTableSql);
        database.execSQL(channelStatusTableSql);
        database.execSQL(pageTableSql);
        database.execSQL(statusTableSql);
        database.execSQL(blockTableSql);
        database.execSQL(labelTableSql);
        database.execSQL(textAreaTableSql);
        database.execSQL(blockImageTableSql);
        database.execSQL(layoutManagerTableSql);
        database.execSQL(layoutSpacerTableSql);
        database.execSQL(layoutImageTableSql);
        database.execSQL(layoutLabelTableSql);
        database.execSQL(layoutTextAreaTableSql);
        database.execSQL(layoutChildTableSql);
        database.execSQL(blockHeightTableSql);
        database.execSQL(profileGroupTableSql);
        database.execSQL(profileFieldTableSql);
        database.execSQL(profileLabelTableSql);
        database.execSQL(profileListTableSql);
        database.execSQL(profileListItemTableSql);
        database.execSQL(profileValuesTableSql);
        database.execSQL(profileCustomLabelTableSql);
        database.execSQL(blocksRemainingTableSql);
        database.execSQL(notificationsTableSql);
        database.execSQL(imageMediaTableSql);

        // These indexes serve the lookups by group_id in getProfileFields and by parent_group_id
        // in the group link queries.
        database.execSQL("CREATE INDEX group_id ON " + PROFILE_FIELD_TABLE + "(group_id)");
        database.execSQL("CREATE INDEX parent_group_id ON " + GROUP_LINK_TABLE + "(parent_group_id)");

        // The triggers chain. Deleting a channel deletes its pages, each page deletion fires
        // on_page_delete for its blocks, and each block deletion clears that block's labels,
        // images, text areas and cached heights. For example, deleting one channel with two pages
        // of three blocks each removes 1 + 2 + 6 rows plus the blocks' child rows.
        database.execSQL("CREATE TRIGGER on_channel_delete AFTER DELETE ON " + CHANNEL_TABLE + " BEGIN "
                + "DELETE FROM " + PAGE_TABLE + " WHERE " + PAGE_TABLE + ".channel_id = old.channel_id;"
                + " END");

        database.execSQL("CREATE TRIGGER on_page_delete AFTER DELETE ON " + PAGE_TABLE + " BEGIN "
                + "DELETE FROM " + BLOCK_TABLE + " WHERE " + BLOCK_TABLE + ".page_id = old.page_id;"
                + " END");

        database.execSQL("CREATE TRIGGER on_block_delete AFTER DELETE ON " + BLOCK_TABLE + " BEGIN "
                + "DELETE FROM " + LABEL_TABLE + " WHERE " + LABEL_TABLE + ".block_id = old.block_id;"
                + " DELETE FROM " + BLOCK_IMAGE_TABLE + " WHERE " + BLOCK_IMAGE_TABLE + ".block_id = old.block_id;"
                + " DELETE FROM " + TEXT_AREA_TABLE + " WHERE " + TEXT_AREA_TABLE + ".block_id = old.block_id;"
                + " DELETE FROM " + BLOCK_HEIGHT_TABLE + " WHERE " + BLOCK_HEIGHT_TABLE + ".block_id= old.block_id;"
                + " END");

        // Deleting an about page removes the content page it points at, which in turn removes that
        // page's blocks through on_page_delete.
        database.execSQL("CREATE TRIGGER on_about_page_delete AFTER DELETE ON " + ABOUT_PAGE_TABLE
                + " BEGIN "
                + "DELETE FROM " + PAGE_TABLE + " WHERE " + PAGE_TABLE + ".page_id= old.page_id;"
                + " END");

        database.execSQL("CREATE TRIGGER on_help_page_delete AFTER DELETE ON " + HELP_PAGE_TABLE
                + " BEGIN "
                + "DELETE FROM " + PAGE_TABLE + " WHERE " + PAGE_TABLE + ".page_id= old.page_id;"
                + " END");

    }

    /**
     * Each step tests oldVersion on its own rather than through else-if, so the steps run in
     * sequence: upgrading a version 3 database to 8 runs the below-4, below-6, below-7 and below-8
     * steps. SQLiteOpenHelper calls this inside one transaction, so a thrown exception leaves the
     * file at its old version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Version 1 channels had three label pairs. The fourth pair is appended, matching its
        // place after sort_order in channelTableSql.
        if (oldVersion == 1) {
            database.execSQL("ALTER TABLE " + CHANNEL_TABLE +
                    " ADD COLUMN label4_title TEXT");
            database.execSQL("ALTER TABLE " + CHANNEL_TABLE +
                    " ADD COLUMN label4_text TEXT");
        }

        if (oldVersion == 2) {
            try {
                recreateTable(database, channelTableSql, CHANNEL_TABLE,
                        new String[]{"label4_titleTEXT", "label4_textTEXT"});
            } catch (SQLException sqlexception) {
                sqlexception.printStackTrace();
            }
        }

        // Appends the conditional list column, which is why it is last in profileListTableSql.
        if (oldVersion < 4)
            database.execSQL("ALTER TABLE " + PROFILE_LIST_TABLE +
                    " ADD COLUMN conditional_list_set_item_id INTEGER");

        if (newVersion == 5) {
            database.execSQL("CREATE INDEX group_id ON " + PROFILE_FIELD_TABLE + "(group_id)");
            database.execSQL("CREATE INDEX parent_group_id ON " + GROUP_LINK_TABLE + "(parent_group_id)");
        }

        if (oldVersion < 6) {
            // The version 2 step above recreates the channel table with image_media_id already in it.
            if (!getColumnNames(CHANNEL_TABLE, database).contains("image_media_id"))
                database.execSQL("ALTER TABLE " + CHANNEL_TABLE +
                        " ADD COLUMN image_media_id INTEGER");
            // Each ALTER here appends image_media_id as the last column, where the CREATE strings
            // also place it. Positional reads such as getLong(11) for groups and getLong(9) for
            // about and help pages therefore work on upgraded files too.
            database.execSQL("ALTER TABLE " + GROUP_TABLE +
                    " ADD COLUMN image_media_id INTEGER");
            database.execSQL("ALTER TABLE " + PAGE_TABLE +
                    " ADD COLUMN image_media_id INTEGER");
            database.execSQL("ALTER TABLE " + HELP_PAGE_TABLE +
                    " ADD COLUMN image_media_id INTEGER");
            database.execSQL("ALTER TABLE " + ABOUT_PAGE_TABLE +
                    " ADD COLUMN image_media_id INTEGER");
            database.execSQL("ALTER TABLE " + BLOCK_IMAGE_TABLE +
                    " ADD COLUMN image_media_id INTEGER");
            // The media table is created here from the same SQL that onCreate uses.
            database.execSQL(imageMediaTableSql);
        }

        // Rebuilds the profile values table from the current profileValuesTableSql while keeping
        // its data. Rows are read into memory, the table is dropped and recreated, and then the
        // rows are inserted again.
        if (oldVersion < 7) {
            database.beginTransaction();
            ArrayList<FieldValue> values = new ArrayList<FieldValue>();
            // SELECT * is read by position: index 1 is field_id, 2 is sort_order and 3 is value.
            // Index 0, the old id, is not carried over.
            Cursor c = database.rawQuery("SELECT * FROM " + PROFILE_VALUES_TABLE, null);
            if (c.moveToFirst()) {
                do {
                    FieldValue value = new FieldValue();
                    value.setFieldId(c.getInt(1));
                    value.setOrder(c.getInt(2));
                    value.setValue(c.getString(3));
                    values.add(value);
                } while (c.moveToNext());
                c.close();
            }

            // The drop happens only after every row has been copied into values.
            database.execSQL("DROP TABLE IF EXISTS " + PROFILE_VALUES_TABLE);
            database.execSQL(profileValuesTableSql);

            ContentValues contentValues;

            for (FieldValue value : values) {
                contentValues = new ContentValues();
                contentValues.put("field_id", value.getFieldId());
                contentValues.put("sort_order", value.getOrder());
                contentValues.put("value", value.getValue());
                // No id is put, so each reinserted row receives the next autoincrement id, while
                // field_id, sort_order and value stay unchanged.
                database.replace(PROFILE_VALUES_TABLE, null, contentValues);
            }

            database.setTransactionSuccessful();
            database.endTransaction();
        }

        // Adds the tag column, which getProfileFields reads at index 8 and getFirstName and the
        // contact readers match on.
        if (oldVersion < 8) {
            Log.v("running migration", "RAN MIGRATIONS");
            database.execSQL("ALTER TABLE " + PROFILE_FIELD_TABLE +
                    " ADD COLUMN tag TEXT");
        }
    }

    // A group can be removed when neither it nor any of its child groups holds channels
    private boolean canDeleteGroup(ChannelGroup group) {

        // A child link can outlive its group (deleted by payload or pruned), and a group no
        // longer stored holds no channels
        if (group == null) {
            return true;
        }

        // A channel stored directly in this group keeps the group, whatever its children contain.
        if (getChannelsInGroup(group.getId()).size() > 0) {
            return false;
        }

        // Each child is checked recursively, so channels anywhere below block the deletion. If
        // group 3 links child 5, and 5 links child 7 that holds one channel, the check on 7
        // returns false, and that false is passed up through 5 to 3.
        Integer[] groupIds = group.getChildIds();
        for (Integer id : groupIds) {
            if (!canDeleteGroup(getGroup(id))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Removing every help page row also deletes, through on_help_page_delete, the content pages
     * they point at and those pages' blocks.
     */
    private void deleteHelpPages() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(HELP_PAGE_TABLE, null, null);
    }

    private void saveGroup(ChannelGroup group) {

        // Existing child links are cleared first, so after the save the stored children are
        // exactly group.getChildIds().
        deleteGroupLinks(group.getId());

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        // Media is saved before the group row so the row can store the media id. saveImageMedia
        // reuses the id of an identical crop instead of adding a duplicate row.
        if (group.getMedia() != null)
            group.setMediaId(saveImageMedia(group.getMedia()));

        ContentValues contentValues = new ContentValues();
        contentValues.put("group_id", group.getId());
        contentValues.put("name", group.getTitle());
        contentValues.put("label1_title", group.getLabel1Title());
        contentValues.put("label1_text", group.getLabel1Text());
        contentValues.put("label2_title", group.getLabel2Title());
        contentValues.put("label2_text", group.getLabel2Text());
        contentValues.put("label3_title", group.getLabel3Title());
        contentValues.put("label3_text", group.getLabel3Text());
        contentValues.put("description", group.getDescription());
        contentValues.put("image", group.getImageName());
        contentValues.put("sort_order", group.getSortOrder());

        if (group.getMedia() != null)
            contentValues.put("image_media_id", group.getMediaId());
        else
            contentValues.putNull("image_media_id");

        // replace removes any row with the same group_id and inserts this one, so the row is
        // written as a whole and any column not put above takes its default.
        sqLiteDatabase.replace(GROUP_TABLE, null, contentValues);

        for (Integer id : group.getChildIds()) {
            linkGroup(group.getId(), id);
        }
    }

    private void saveChannel(Channel channel) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        // Same media-first order as saveGroup, so image_media_id can be filled in.
        if (channel.getMedia() != null)
            channel.setMediaId(saveImageMedia(channel.getMedia()));

        ContentValues contentValues = new ContentValues();
        contentValues.put("channel_id", channel.getChannelId());
        contentValues.put("group_id", channel.getGroupId());
        contentValues.put("name", channel.getName());
        contentValues.put("label1_title", channel.getLabel1Title());
        contentValues.put("label1_text", channel.getLabel1Text());
        contentValues.put("label2_title", channel.getLabel2Title());
        contentValues.put("label2_text", channel.getLabel2Text());
        contentValues.put("label3_title", channel.getLabel3Title());
        contentValues.put("label3_text", channel.getLabel3Text());
        contentValues.put("label4_title", channel.getLabel4Title());
        contentValues.put("label4_text", channel.getLabel4Text());
        contentValues.put("description", channel.getChannelDescription());
        contentValues.put("image", channel.getImageName());
        contentValues.put("sort_order", channel.getSortOrder());

        if (channel.getMedia() != null)
            contentValues.put("image_media_id", channel.getMediaId());
        else
            contentValues.putNull("image_media_id");

        // REPLACE deletes the existing row with this channel_id before inserting. With SQLite's
        // default of recursive triggers off, that deletion does not fire on_channel_delete, so an
        // updated channel keeps its pages.
        sqLiteDatabase.replace(CHANNEL_TABLE, null, contentValues);
    }

    private void saveHelpPage(HelpPage helpPage) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        // Media is saved first so the help page row can carry its id.
        if (helpPage.getMedia() != null)
            helpPage.setMediaId(saveImageMedia(helpPage.getMedia()));

        ContentValues contentValues = new ContentValues();
        contentValues.put("help_page_id", helpPage.getId());
        contentValues.put("name", helpPage.getName());
        contentValues.put("sort_order", helpPage.getSortOrder());
        contentValues.put("image", helpPage.getImageName());
        contentValues.put("page_id", helpPage.getPageId());
        contentValues.put("page_name", helpPage.getPageName());
        contentValues.put("last_modified", helpPage.getLastModified());
        contentValues.put("image_width", helpPage.getImageWidth());
        contentValues.put("image_height", helpPage.getImageHeight());

        if (helpPage.getMedia() != null)
            contentValues.put("image_media_id", helpPage.getMediaId());
        else
            contentValues.putNull("image_media_id");

        // As with channels, the row removed by REPLACE does not fire on_help_page_delete under
        // SQLite's default settings, so the linked content page survives an update.
        sqLiteDatabase.replace(HELP_PAGE_TABLE, null, contentValues);
    }

    private void saveAboutPage(AboutPage aboutPage) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        if (aboutPage.getMedia() != null)
            aboutPage.setMediaId(saveImageMedia(aboutPage.getMedia()));

        ContentValues contentValues = new ContentValues();
        contentValues.put("about_page_id", aboutPage.getId());
        contentValues.put("name", aboutPage.getName());
        contentValues.put("sort_order", aboutPage.getSortOrder());
        contentValues.put("image", aboutPage.getImageName());
        contentValues.put("page_id", aboutPage.getPageId());
        contentValues.put("page_name", aboutPage.getPageName());
        contentValues.put("last_modified", aboutPage.getLastModified());
        contentValues.put("image_width", aboutPage.getImageWidth());
        contentValues.put("image_height", aboutPage.getImageHeight());

        if (aboutPage.getMedia() != null)
            contentValues.put("image_media_id", aboutPage.getMediaId());
        else
            contentValues.putNull("image_media_id");

        // Under SQLite's default settings, replacing an about page does not fire
        // on_about_page_delete, so its linked page stays.
        sqLiteDatabase.replace(ABOUT_PAGE_TABLE, null, contentValues);
    }

    private void savePage(ContentPage page) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        if (page.getMedia() != null)
            page.setMediaId(saveImageMedia(page.getMedia()));

        ContentValues contentValues = new ContentValues();
        contentValues.put("page_id", page.getPageId());
        contentValues.put("name", page.getName());
        contentValues.put("sort_order", page.getChannelOrder());
        contentValues.put("image", page.getImageName());
        // Stored by the enum's string form and read back by ContentPage.SortOrder.valueOf in
        // getPages, so the two must agree on the constant name.
        contentValues.put("sort_blocks", page.getSortOrder().toString());
        contentValues.put("image_media_id", page.getMediaId());

        // A channel id of 0 means the page belongs to no channel and is stored as null, which the
        // channel_id equality in getPages never matches. Any other id is stored as given.
        if (page.getChannelId() == 0)
            contentValues.putNull("channel_id");
        else
            contentValues.put("channel_id", page.getChannelId());

        if (page.getMedia() != null)
            contentValues.put("image_media_id", page.getMediaId());
        else
            contentValues.putNull("image_media_id");

        // Replacing a page row does not fire on_page_delete under SQLite's default of recursive
        // triggers off, so the page keeps its blocks.
        sqLiteDatabase.replace(PAGE_TABLE, null, contentValues);
    }

    private void saveChannelStatus(ChannelStatusType channelStatus) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("channel_status_id", channelStatus.getId());
        contentValues.put("name", channelStatus.getName());
        // The colors go into LONG columns and are read back with getLong in getChannelStatuses.
        contentValues.put("background_color", channelStatus.getBackgroundColor());
        contentValues.put("textcolor", channelStatus.getTextColor());
        // Both flags are Java booleans stored as 1 or 0.
        contentValues.put("isDefault", channelStatus.isDefaultStatus());
        contentValues.put("hidden", channelStatus.isHidden());
        sqLiteDatabase.replace(CHANNEL_STATUS_TABLE, null, contentValues);
    }

    private void saveBlockImage(BlockImage image) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        // Media first, so the image row can reference it.
        if (image.getMedia() != null)
            image.setMediaId(saveImageMedia(image.getMedia()));

        ContentValues contentValues = new ContentValues();
        contentValues.put("layout_id", image.getLayoutId());
        contentValues.put("hidden", image.getHidden());
        contentValues.put("block_id", image.getBlockId());
        contentValues.put("aspect_ratio", image.getAspectRatio());
        // The image name goes into image_url. saveSyncData skips this method when the name is
        // null.
        contentValues.put("image_url", image.getImageName());

        if (image.getMedia() != null)
            contentValues.put("image_media_id", image.getMediaId());
        else
            contentValues.putNull("image_media_id");

        sqLiteDatabase.replace(BLOCK_IMAGE_TABLE, null, contentValues);
    }

    private void saveTextArea(BlockTextArea textArea) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("layout_id", textArea.getLayoutId());
        contentValues.put("hidden", textArea.getHidden());
        contentValues.put("block_id", textArea.getBlockId());
        contentValues.put("text_text", textArea.getText());

        // Replaces by the layout_id and block_id pair, so each text area element of a block has
        // one row.
        sqLiteDatabase.replace(TEXT_AREA_TABLE, null, contentValues);
    }

    private void saveLabel(BlockLabel label) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("layout_id", label.getLayoutId());
        contentValues.put("hidden", label.getHidden());
        contentValues.put("block_id", label.getBlockId());
        contentValues.put("text_text", label.getText());
        // Read back by BlockLabel.ActionType.valueOf, so the string form must be the constant's
        // name. A null action type makes toString throw before any row is written; inside
        // saveSyncData that rolls back the whole sync.
        contentValues.put("action_type", label.getActionType().toString());
        contentValues.put("action_data", label.getActionData());

        sqLiteDatabase.replace(LABEL_TABLE, null, contentValues);
    }

    private void saveBlock(Block pageBlock) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("block_id", pageBlock.getBlockId());
        contentValues.put("page_id", pageBlock.getPageId());
        contentValues.put("sort_order", pageBlock.getSortOrder());
        contentValues.put("last_modified", pageBlock.getLastModified());
        contentValues.put("layout_manager_id", pageBlock.getLayoutManagerId());
        // Stored as 1 or 0. saveBlockPinned later forces this to true for blocks sent in the
        // pinned list.
        contentValues.put("pinned", pageBlock.isPinned());

        // Under SQLite's default settings, the row deleted by REPLACE does not fire
        // on_block_delete, so the block's labels, images, text areas and heights stay.
        sqLiteDatabase.replace(BLOCK_TABLE, null, contentValues);
    }

    private void saveLayoutChild(LayoutChild layoutChild) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        // iIndex orders siblings in getLayoutChildren, and layout_type's string form is read back
        // with LayoutElement.ElementType.valueOf.
        contentValues.put("iIndex", layoutChild.getChildIndex());
        contentValues.put("layout_id", layoutChild.getLayoutId());
        contentValues.put("parent_id", layoutChild.getParentId());
        contentValues.put("layout_type", layoutChild.getLayoutType().toString());

        // layout_id is the key, so saving a child under a new parent moves it rather than giving
        // it a second parent.
        sqLiteDatabase.replace(LAYOUT_CHILD_TABLE, null, contentValues);
    }

    private void saveLayoutManager(ManagerElement layoutManager) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("layout_id", layoutManager.getLayoutId());
        contentValues.put("width", layoutManager.getWidth());
        contentValues.put("height_minimum", layoutManager.getMinHeight());
        contentValues.put("height_maximum", layoutManager.getMaxHeight());
        contentValues.put("margin_top", layoutManager.getMarginTop());
        contentValues.put("margin_bottom", layoutManager.getMarginBottom());
        contentValues.put("margin_left", layoutManager.getMarginLeft());
        contentValues.put("margin_right", layoutManager.getMarginRight());
        contentValues.put("background_color", layoutManager.getBackgroundColor());
        // The orientation's string form is read back by ManagerElement.Orientation.valueOf in
        // getLayoutManager.
        contentValues.put("orientation", layoutManager.getOrientation().toString());

        sqLiteDatabase.replace(LAYOUT_MANAGER_TABLE, null, contentValues);
    }

    private void saveLayoutImage(ImageElement layoutImage) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("layout_id", layoutImage.getLayoutId());
        contentValues.put("width", layoutImage.getWidth());
        contentValues.put("height_minimum", layoutImage.getMinHeight());
        contentValues.put("height_maximum", layoutImage.getMaxHeight());
        contentValues.put("margin_top", layoutImage.getMarginTop());
        contentValues.put("margin_bottom", layoutImage.getMarginBottom());
        contentValues.put("margin_left", layoutImage.getMarginLeft());
        contentValues.put("margin_right", layoutImage.getMarginRight());
        contentValues.put("background_color", layoutImage.getBackgroundColor());

        sqLiteDatabase.replace(LAYOUT_IMAGE_TABLE, null, contentValues);
    }

    private void saveLayoutSpacer(SpacerElement layoutSpacer) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("layout_id", layoutSpacer.getLayoutId());
        contentValues.put("width", layoutSpacer.getWidth());
        contentValues.put("height_minimum", layoutSpacer.getMinHeight());
        contentValues.put("height_maximum", layoutSpacer.getMaxHeight());
        contentValues.put("margin_top", layoutSpacer.getMarginTop());
        contentValues.put("margin_bottom", layoutSpacer.getMarginTop());
        contentValues.put("margin_left", layoutSpacer.getMarginTop());
        contentValues.put("margin_right", layoutSpacer.getMarginTop());
        contentValues.put("background_color", layoutSpacer.getBackgroundColor());

        sqLiteDatabase.replace(LAYOUT_SPACER_TABLE, null, contentValues);
    }

    private void saveLayoutLabel(LabelElement layoutLabel) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("layout_id", layoutLabel.getLayoutId());
        contentValues.put("width", layoutLabel.getWidth());
        contentValues.put("height_minimum", layoutLabel.getMinHeight());
        contentValues.put("height_maximum", layoutLabel.getMaxHeight());
        contentValues.put("margin_top", layoutLabel.getMarginTop());
        contentValues.put("margin_bottom", layoutLabel.getMarginBottom());
        contentValues.put("margin_left", layoutLabel.getMarginLeft());
        contentValues.put("margin_right", layoutLabel.getMarginRight());
        contentValues.put("background_color", layoutLabel.getBackgroundColor());
        contentValues.put("text_text", layoutLabel.getText());
        contentValues.put("font", layoutLabel.getFontFamily());
        // The font size is read back through EmailValidator.toFontSize, while font_style and
        // alignment are read back with FontStyle.valueOf and Alignment.valueOf, so their string
        // forms must be constant names.
        contentValues.put("font_size", layoutLabel.getFontSize());
        contentValues.put("font_color", layoutLabel.getColor());
        contentValues.put("font_style", layoutLabel.getFontStyle().toString());
        contentValues.put("alignment", layoutLabel.getAlignment().toString());

        sqLiteDatabase.replace(LAYOUT_LABEL_TABLE, null, contentValues);
    }

    private void saveLayoutTextArea(TextAreaElement layoutTextArea) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("layout_id", layoutTextArea.getLayoutId());
        contentValues.put("width", layoutTextArea.getWidth());
        contentValues.put("height_minimum", layoutTextArea.getMinHeight());
        contentValues.put("height_maximum", layoutTextArea.getMaxHeight());
        contentValues.put("margin_top", layoutTextArea.getMarginTop());
        contentValues.put("margin_bottom", layoutTextArea.getMarginBottom());
        contentValues.put("margin_left", layoutTextArea.getMarginLeft());
        contentValues.put("margin_right", layoutTextArea.getMarginRight());
        contentValues.put("background_color", layoutTextArea.getBackgroundColor());
        contentValues.put("text_text", layoutTextArea.getText());
        contentValues.put("font", layoutTextArea.getFontFamily());
        contentValues.put("font_size", layoutTextArea.getFontSize());
        contentValues.put("font_color", layoutTextArea.getColor());
        contentValues.put("font_style", layoutTextArea.getFontStyle().toString());
        contentValues.put("alignment", layoutTextArea.getAlignment().toString());
        // A Java boolean, stored as 1 or 0 and read back as a greater-than-zero test.
        contentValues.put("wysiwygEnabled", layoutTextArea.isWysiwygEnabled());

        sqLiteDatabase.replace(LAYOUT_TEXT_AREA_TABLE, null, contentValues);
    }

    private void saveProfileGroup(Group group) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("group_id", group.getGroupId());
        contentValues.put("name", group.getName());
        contentValues.put("sort_order", group.getOrder());
        contentValues.put("limit_limit", group.getLimit());
        // Stored as given; a null here comes back as 0 from getProfileGroups.
        contentValues.put("parent_id", group.getParentGroupId());
        sqLiteDatabase.replace(PROFILE_GROUP_TABLE, null, contentValues);
    }

    private void saveProfileField(FieldDef field) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("id", field.getFieldId());
        contentValues.put("name", field.getName());
        contentValues.put("sort_order", field.getDisplayOrder());
        contentValues.put("required", field.getRequired());
        // The field type is written as its wire value and read back by
        // FieldDef.FieldType.fromWireValue, so the two conversions must stay inverse.
        contentValues.put("validation_type", field.getType().getWireValue());
        contentValues.put("validation_length", field.getValidationLength());
        contentValues.put("list_id", field.getListId());
        contentValues.put("group_id", field.getGroupId());
        contentValues.put("tag", field.getTag());

        sqLiteDatabase.replace(PROFILE_FIELD_TABLE, null, contentValues);
    }

    private void saveProfileLabel(Label label) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // No id is put, so each save inserts a new row. saveSyncData first clears the table
        // through deleteProfileData, which keeps labels from piling up across syncs.
        contentValues.put("label", label.getValue());
        contentValues.put("group_id", label.getGroupId());
        contentValues.put("sort_order", label.getSortOrder());
        sqLiteDatabase.replace(PROFILE_LABEL_TABLE, null, contentValues);
    }

    private void saveProfileList(ListDef list) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("list_id", list.getListId());
        contentValues.put("name", list.getName());
        // Read back in getProfileList with ListDef.Selection.valueOf.
        contentValues.put("list_selection", list.getSelection().toString());
        contentValues.put("sort_column_name", list.getSortColumn());
        contentValues.put("sort_ascending", list.getSortAscending());
        contentValues.put("conditional_list_set_item_id", list.getConditionalSetItemId());
        sqLiteDatabase.replace(PROFILE_LIST_TABLE, null, contentValues);
    }

    private void saveProfileListItem(ListItem listItem) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("item_id", listItem.getItemId());
        contentValues.put("list_id", listItem.getListId());
        contentValues.put("name", listItem.getLabel());
        contentValues.put("sort_order", listItem.getItemOrder());

        sqLiteDatabase.replace(PROFILE_LIST_ITEM_TABLE, null, contentValues);
    }

    /**
     * Each call inserts a row even if a value for the same field_id and sort_order is already
     * stored. getProfileValue then returns whichever matching row the query yields first.
     */
    public void saveProfileValue(FieldValue value) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("field_id", value.getFieldId());
        contentValues.put("sort_order", value.getOrder());
        contentValues.put("value", value.getValue());

        sqLiteDatabase.replace(PROFILE_VALUES_TABLE, null, contentValues);
    }

    /**
     * Keyless like saveProfileLabel: every call adds a row, and getCustomLabel finds it by group
     * and sort order.
     */
    public void saveProfileCustomLabel(Label customLabel) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("label", customLabel.getValue());
        contentValues.put("group_id", customLabel.getGroupId());
        contentValues.put("sort_order", customLabel.getSortOrder());
        sqLiteDatabase.replace(PROFILE_CUSTOM_LABEL_TABLE, null, contentValues);
    }

    /**
     * id is the key, so saving a known notification overwrites it in full.
     * markAllNotificationsRead and the sync both rely on this.
     */
    private void saveNotification(AgentNotification notification) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("id", notification.getId());
        contentValues.put("text_text", notification.getText());
        contentValues.put("DATE", notification.getDate());
        contentValues.put("read", notification.getRead());

        sqLiteDatabase.replace(NOTIFICATIONS_TABLE, null, contentValues);
    }

    private void saveBlocksRemaining(BlocksRemaining blocksRemaining) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // Only a positive id is put. An entry already stored is overwritten in place, while an id
        // of 0 or less leaves id out, so the autoincrement key assigns a new one.
        if (blocksRemaining.getId() > 0) {
            contentValues.put("id", blocksRemaining.getId());
        }
        contentValues.put("from_block_date", blocksRemaining.getFromBlockDate());
        contentValues.put("to_block_date", blocksRemaining.getToBlockDate());
        contentValues.put("from_block_id", blocksRemaining.getFromBlockId());
        contentValues.put("to_block_id", blocksRemaining.getToBlockId());
        contentValues.put("blocks_remaining", blocksRemaining.getBlocksRemaining());
        contentValues.put("page_id", blocksRemaining.getPageId());

        sqLiteDatabase.replace(BLOCKS_REMAINING_TABLE, null, contentValues);
    }

    // Reuses the id of an identical image media row if one exists
    private long saveImageMedia(Media media) {

        SQLiteDatabase db = this.getWritableDatabase();
        long imageMediaId;

        // The match covers the name and the four crop values but not url or extension, so a found
        // row gets its url and extension overwritten by the values below. Android rejects null
        // selection arguments, so none of these five values may be null.
        String query = "name=? AND crop_x=? AND crop_y=?AND crop_width=? AND crop_height=? ";

        Cursor cursor = db.query(IMAGE_MEDIA_TABLE,
                new String[]{"id"}, query, new String[]{media.getName(), media.getCropX(), media.getCropY(), media.getCropWidth(), media.getCropHeight()}, null, null, null, null);

        // Example: if a row with id 12 has the same name and crop, the replace below carries id
        // 12, rewrites that row in place and returns 12. With no match, the replace inserts and
        // its new row id becomes the result.
        if (cursor.moveToFirst()) {
            imageMediaId = cursor.getLong(0);
        } else {
            imageMediaId = -1;
        }

        cursor.close();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", media.getName());
        contentValues.put("url", media.getUrl());
        contentValues.put("extension", media.getExtension());
        contentValues.put("crop_x", media.getCropX());
        contentValues.put("crop_y", media.getCropY());
        contentValues.put("crop_width", media.getCropWidth());
        contentValues.put("crop_height", media.getCropHeight());

        if (imageMediaId == -1) {
            // replace returns the new row id, or -1 if the insert fails.
            imageMediaId = db.replace(IMAGE_MEDIA_TABLE, null, contentValues);
        } else {
            contentValues.put("id", imageMediaId);
            db.replace(IMAGE_MEDIA_TABLE, null, contentValues);
        }

        return imageMediaId;
    }

    /**
     * Returns null when no row has this id. Readers pass the media id they got with getLong, which
     * is 0 for a null column; autoincrement ids start at 1, so an item with no media gets null
     * here.
     */
    public Media getImageMedia(long mediaId) {

        Media media = null;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(IMAGE_MEDIA_TABLE,
                new String[]{"id", "name", "url", "extension", "crop_x", "crop_y", "crop_width", "crop_height"}, "id=?",
                new String[]{String.valueOf(mediaId)}, null, null, null, null);

        if (cursor.moveToFirst()) {

            media = new Media();
            media.setSize(cursor.getInt(0));
            media.setName(cursor.getString(1));
            media.setUrl(cursor.getString(2));
            media.setExtension(cursor.getString(3));
            media.setCropX(cursor.getString(4));
            media.setCropY(cursor.getString(5));
            media.setCropWidth(cursor.getString(6));
            media.setCropHeight(cursor.getString(7));
        }

        cursor.close();

        return media;
    }

    /**
     * Writes the same columns as saveBlock but forces pinned to true. saveSyncData runs it after
     * the block loops, so a block sent in the pinned list ends up pinned even if its own flag says
     * otherwise.
     */
    private void saveBlockPinned(Block pinnedBlock) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("block_id", pinnedBlock.getBlockId());
        contentValues.put("page_id", pinnedBlock.getPageId());
        contentValues.put("sort_order", pinnedBlock.getSortOrder());
        contentValues.put("last_modified", pinnedBlock.getLastModified());
        contentValues.put("layout_manager_id", pinnedBlock.getLayoutManagerId());
        contentValues.put("pinned", true);

        sqLiteDatabase.replace(BLOCK_TABLE, null, contentValues);
    }

    /**
     * Clears only the rows where this group is the parent. Rows naming it as a child of other
     * groups stay.
     */
    private void deleteGroupLinks(int parentGroup) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(GROUP_LINK_TABLE, "parent_group_id = " + parentGroup, null);
    }

    /**
     * The link table has no key, so this replace always inserts; callers clear the parent's links
     * first to avoid duplicate pairs.
     */
    private void linkGroup(int parentGroup, int childGroup) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("parent_group_id", parentGroup);
        contentValues.put("child_group_id", childGroup);

        sqLiteDatabase.replace(GROUP_LINK_TABLE, null, contentValues);
    }

    private List<String> getColumnNames(String tableName, SQLiteDatabase database) {
        ArrayList<String> columnNames = new ArrayList<String>();
        Cursor cursor = database.rawQuery("pragma table_info(" + tableName + ");", null);

        while (cursor.moveToNext()) {
            columnNames.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();

        return columnNames;
    }

    // Rebuilds the table from createTableCommand, copying over all columns except the dropped ones
    private void recreateTable(SQLiteDatabase database, String createTableCommand,
                               String tableName, String[] allColumns) throws SQLException {
        // The column names come from the live table, so only columns that exist before the rebuild
        // can be copied.
        List<String> columnNames = getColumnNames(tableName, database);
        columnNames.removeAll(Arrays.asList(allColumns));
        String columns = TextUtils.join(",", columnNames);

        // The old table is renamed rather than dropped so its rows remain available for the copy
        // into the new table.
        String alterCommand = "ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;";
        database.execSQL(alterCommand);

        database.execSQL(createTableCommand);

        // Copies the shared columns by name; columns that only the new table has take their
        // defaults. Example: if the old table has a, b and c and c was listed for removal, the
        // insert names a,b on both sides.
        database.execSQL("INSERT INTO " + tableName + "(" + columns + ") SELECT " +
                columns + " FROM " + tableName + "_old;");
        // Dropped only after the copy has run.
        database.execSQL("DROP TABLE " + tableName + "_old;");
    }

    /**
     * Reads by position in profileGroupTableSql order: group_id, name, sort_order, limit_limit,
     * parent_id.
     */
    public List<Group> getProfileGroups() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        List<Group> profileGroupList = new ArrayList<Group>();

        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + PROFILE_GROUP_TABLE + " ORDER BY sort_order", null);

        if (c.moveToFirst()) {
            do {
                Group profileGroup = new Group();
                profileGroup.setGroupId(c.getInt(0));
                profileGroup.setName(c.getString(1));
                profileGroup.setOrder(c.getInt(2));
                profileGroup.setLimit(c.getInt(3));
                profileGroup.setParentGroupId(c.getInt(4));
                profileGroupList.add(profileGroup);
            } while (c.moveToNext());
        }
        c.close();

        return profileGroupList;
    }

    /**
     * Returns the value whose field carries the tag firstname, or null when no such value is
     * stored. The WHERE on the joined field table drops value rows without a matching field, so
     * the LEFT JOIN acts as an inner join. With several matching values, no ORDER BY decides which
     * one comes first.
     */
    public String getFirstName() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        String name = null;

        Cursor c = sqLiteDatabase.rawQuery(" SELECT table_profile_values.value FROM table_profile_values LEFT JOIN table_profile_field ON " +
                "table_profile_field.id = table_profile_values.field_id WHERE table_profile_field.tag = 'firstname'", null);

        if (c.moveToFirst())
            name = c.getString(0);

        c.close();
        return name;
    }

    /**
     * Returns the group's fields in display order; an unknown group gives an empty list.
     */
    public List<FieldDef> getProfileFields(int groupId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        List<FieldDef> fieldDefList = new ArrayList<FieldDef>();

        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + PROFILE_FIELD_TABLE + " WHERE group_id=" + groupId + " ORDER BY sort_order", null);

        if (c.moveToFirst()) {
            do {
                FieldDef fieldDef = new FieldDef();
                fieldDef.setFieldId(c.getInt(0));
                fieldDef.setGroupId(c.getInt(1));
                fieldDef.setName(c.getString(2));
                fieldDef.setDisplayOrder(c.getInt(3));
                fieldDef.setRequired(c.getInt(4));
                // Turns the stored wire value back into a FieldType.
                fieldDef.setType(FieldDef.FieldType.fromWireValue(c.getString(5)));
                fieldDef.setValidationLength(c.getInt(6));
                fieldDef.setListId(c.getInt(7));
                fieldDef.setTag(c.getString(8));
                fieldDefList.add(fieldDef);
            } while (c.moveToNext());
        }
        c.close();

        return fieldDefList;
    }

    /**
     * Index 0, the autoincrement id, is not copied to the label.
     */
    public List<Label> getProfileLabels(int groupId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        List<Label> profileLabelList = new ArrayList<Label>();

        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + PROFILE_LABEL_TABLE + " WHERE group_id=" + groupId + " ORDER BY sort_order", null);

        if (c.moveToFirst()) {
            do {
                Label label = new Label();
                label.setValue(c.getString(1));
                label.setSortOrder(c.getInt(2));
                label.setGroupId(c.getInt(3));
                profileLabelList.add(label);
            } while (c.moveToNext());
        }
        c.close();

        return profileLabelList;
    }

    /**
     * Returns an empty ListDef rather than null when the list id is unknown, so callers cannot use
     * null to detect a missing list.
     */
    public ListDef getProfileList(int listId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ListDef listDef = new ListDef();

        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + PROFILE_LIST_TABLE + " WHERE list_id=" + listId, null);

        if (c.moveToFirst()) {
            listDef = new ListDef();
            listDef.setListId(c.getInt(0));
            listDef.setName(c.getString(1));
            listDef.setSelection(ListDef.Selection.valueOf(c.getString(2)));
            listDef.setSortColumn(c.getString(3));
            listDef.setSortAscending(Boolean.valueOf(c.getString(4)));
            listDef.setConditionalSetItemId(c.getInt(5));
        }
        c.close();

        return listDef;
    }

    /**
     * The sort settings come from the list row first, and the items are then queried in that
     * order. If the list row is missing, items are sorted by sort_order ascending.
     */
    public ArrayList<ListItem> getProfileListItems(int listId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ArrayList<ListItem> profileListItems = new ArrayList<ListItem>();

        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + PROFILE_LIST_TABLE + " WHERE list_id=" + listId, null);

        String orderString = "sort_order";
        int sortAscending = 1;

        if (c.moveToFirst()) {

            String string = c.getString(3);
            // The stored sort column is used only when it names a real column of the list item
            // table, compared without case, and the table's own spelling goes into the ORDER BY.
            // Example: NAME becomes name, while order and a value naming no column, such as price,
            // both keep sort_order.
            if (string != null && !string.equalsIgnoreCase("order")) {
                for (String column : getColumnNames(PROFILE_LIST_ITEM_TABLE, sqLiteDatabase)) {
                    if (column.equalsIgnoreCase(string)) {
                        orderString = column;
                        break;
                    }
                }
            }

            // 1 means ascending; any other number gives DESC.
            sortAscending = c.getInt(4);
        }

        String query;

        if (sortAscending == 1) {
            query = "SELECT * FROM " + PROFILE_LIST_ITEM_TABLE + " WHERE list_id=" + listId + " ORDER BY " + orderString;
        } else {
            query = "SELECT * FROM " + PROFILE_LIST_ITEM_TABLE + " WHERE list_id=" + listId + " ORDER BY " + orderString + " DESC";
        }

        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                ListItem listItem = new ListItem();
                // list_id at index 3 is not copied into the item.
                listItem.setItemId(cursor.getInt(0));
                listItem.setLabel(cursor.getString(1));
                listItem.setItemOrder(cursor.getInt(2));
                profileListItems.add(listItem);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return profileListItems;
    }

    /**
     * Phone entries are spread over value rows tagged phone.area, phone.country, phone.ext and
     * phone.number, and rows sharing a sort_order belong to the same contact. createPhoneContacts
     * first makes one empty entry per sort position, and each row then fills the field its tag
     * names.
     */
    public ArrayList<PhoneContact> getPhoneContacts() {

        ArrayList<PhoneContact> contacts = createPhoneContacts();

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Ordering by sort_order keeps each contact's rows together, which the lastSort check
        // relies on to look up labels once per contact.
        Cursor c = sqLiteDatabase.rawQuery(" SELECT table_profile_values.sort_order, table_profile_values.value, table_profile_field.tag, " +
                "table_profile_field.group_id FROM table_profile_values LEFT JOIN table_profile_field ON table_profile_field.id = table_profile_values.field_id WHERE table_profile_field.tag IN ('phone.area','phone.country','phone.ext','phone.number') ORDER BY table_profile_values.sort_order", null);
        if (c.moveToFirst()) {

            int lastSort = -1;

            do {
                // sort_order is used as a 1-based position: values with sort_order 2 fill the
                // second entry. A sort_order of 0 would ask for index -1 and throw.
                PhoneContact contact = contacts.get(c.getInt(c.getColumnIndex("sort_order")) - 1);

                int sort = c.getInt(c.getColumnIndex("sort_order"));

                // Labels are looked up once per contact entry
                if (sort != lastSort) {

                    // The custom label is found by the field's group and the same sort_order; a
                    // custom label stored with sort_order 2, for example, names the second
                    // contact.
                    Label customLabel = getCustomLabel(c.getInt(c.getColumnIndex("group_id")), c.getInt(c.getColumnIndex("sort_order")));
                    if (customLabel != null)
                        contact.setCustomLabel(customLabel.getValue());

                    // The group label is the one at the same 1-based position among the group's
                    // labels ordered by sort_order, so the group needs at least as many labels as
                    // the highest sort_order.
                    List<Label> list = getProfileLabels(c.getInt(c.getColumnIndex("group_id")));

                    if (!list.isEmpty())
                        contact.setGroupLabel(list.get(sort - 1).getValue());

                    lastSort = sort;
                }

                String tag = c.getString(c.getColumnIndex("tag"));

                // Tags are compared without case, and the query returns only these four.
                if (tag.equalsIgnoreCase("phone.area")) {

                    contact.setAreaCode(c.getString(c.getColumnIndex("value")));

                } else if (tag.equalsIgnoreCase("phone.country")) {

                    contact.setCountryCode(c.getString(c.getColumnIndex("value")));

                } else if (tag.equalsIgnoreCase("phone.ext")) {

                    contact.setExtension(c.getString(c.getColumnIndex("value")));

                } else if (tag.equalsIgnoreCase("phone.number")) {

                    contact.setNumber(c.getString(c.getColumnIndex("value")));

                }
            }while (c.moveToNext());
        }

        c.close();
        return contacts;
    }

    /**
     * Works like getPhoneContacts with the five ice tags, and also fills in each entry's full
     * name.
     */
    public ArrayList<IceContact> getIceContacts() {

        ArrayList<IceContact> contacts = createIceContacts();

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c = sqLiteDatabase.rawQuery(" SELECT table_profile_values.sort_order, table_profile_values.value, table_profile_field.tag, " +
                "table_profile_field.group_id FROM table_profile_values LEFT JOIN table_profile_field ON table_profile_field.id = table_profile_values.field_id WHERE table_profile_field.tag IN ('ice.fullname','ice.phone.area','ice.phone.country','ice.phone.ext','ice.phone.number') ORDER BY table_profile_values.sort_order", null);

        if (c.moveToFirst()) {

            int lastSort = -1;

            do {
                // Same 1-based mapping from sort_order to list position as in getPhoneContacts.
                IceContact contact = contacts.get(c.getInt(c.getColumnIndex("sort_order")) - 1);

                int sort = c.getInt(c.getColumnIndex("sort_order"));

                if (sort != lastSort) {

                    Label customLabel = getCustomLabel(c.getInt(c.getColumnIndex("group_id")), c.getInt(c.getColumnIndex("sort_order")));
                    if (customLabel != null)
                        contact.setCustomLabel(customLabel.getValue());

                    List<Label> list = getProfileLabels(c.getInt(c.getColumnIndex("group_id")));

                    if (!list.isEmpty())
                        contact.setGroupLabel(list.get(sort - 1).getValue());

                    lastSort = sort;
                }

                String tag = c.getString(c.getColumnIndex("tag"));

                if (tag.equalsIgnoreCase("ice.fullname")) {
                    contact.setFullName(c.getString(c.getColumnIndex("value")));
                } else if (tag.equalsIgnoreCase("ice.phone.area")) {
                    contact.setAreaCode(c.getString(c.getColumnIndex("value")));
                } else if (tag.equalsIgnoreCase("ice.phone.country")) {
                    contact.setCountryCode(c.getString(c.getColumnIndex("value")));
                } else if (tag.equalsIgnoreCase("ice.phone.ext")) {
                    contact.setExtension(c.getString(c.getColumnIndex("value")));
                } else if (tag.equalsIgnoreCase("ice.phone.number")) {
                    contact.setNumber(c.getString(c.getColumnIndex("value")));
                }
            } while (c.moveToNext());
        }

        c.close();
        return contacts;
    }

    /**
     * As in the other profile readers, there is one SecurityQuestion per sort position. Question
     * rows hold a list item id, which is resolved to its text; answer rows hold the answer itself.
     */
    public ArrayList<SecurityQuestion> getSecurityQuestions() {

        ArrayList<SecurityQuestion> contacts = createSecurityQuestions();

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c = sqLiteDatabase.rawQuery(" SELECT table_profile_values.sort_order, table_profile_values.value, table_profile_field.tag, " +
                "table_profile_field.group_id FROM table_profile_values LEFT JOIN table_profile_field ON table_profile_field.id = table_profile_values.field_id WHERE table_profile_field.tag IN ('security.question','security.answer') ORDER BY table_profile_values.sort_order", null);

        if (c.moveToFirst()) {

            int lastSort = -1;

            do {
                SecurityQuestion contact = contacts.get(c.getInt(c.getColumnIndex("sort_order")) - 1);

                int sort = c.getInt(c.getColumnIndex("sort_order"));

                if (sort != lastSort) {

                    Label customLabel = getCustomLabel(c.getInt(c.getColumnIndex("group_id")), c.getInt(c.getColumnIndex("sort_order")));
                    if (customLabel != null)
                        contact.setCustomLabel(customLabel.getValue());

                    List<Label> list = getProfileLabels(c.getInt(c.getColumnIndex("group_id")));

                    if (!list.isEmpty())
                        contact.setGroupLabel(list.get(sort - 1).getValue());

                    lastSort = sort;
                }


                String tag = c.getString(c.getColumnIndex("tag"));

                if (tag.equalsIgnoreCase("security.question")) {

                    // The stored value is the id of the chosen question list item
                    Cursor cursor = sqLiteDatabase.rawQuery(" SELECT table_profile_list_item.name FROM table_profile_list_item WHERE table_profile_list_item.item_id = ?",
                            new String[]{String.valueOf(c.getString(c.getColumnIndex("value")))});

                    // If the stored id matches no list item, the question text is left unset.
                    if (cursor.moveToFirst())
                        contact.setQuestion(cursor.getString(cursor.getColumnIndex("name")));

                    cursor.close();

                } else if (tag.equalsIgnoreCase("security.answer")) {

                    contact.setAnswer(c.getString(c.getColumnIndex("value")));

                }
            } while (c.moveToNext());
        }

        c.close();
        return contacts;
    }

    /**
     * Builds a flat list for display: a Groups caption followed by the child groups, then a
     * Channels caption followed by the channels, with each caption added only when its section has
     * entries. Example: a group with two child groups and no channels gives [Groups caption,
     * group, group].
     */
    public List<Object> getGroupsAndChannels(Integer parentID) {

        List<Object> list = new ArrayList<Object>();

        List<ChannelGroup> groups = getGroups(parentID);
        if (groups.size() > 0) {
            Caption title = new Caption();
            title.setText("Groups");
            list.add(title);
        }
        for (ChannelGroup group : groups) {
            list.add(group);
        }

        List<Channel> channels = getChannelsInGroup(parentID);
        if (channels.size() > 0) {
            Caption title = new Caption();
            title.setText("Channels");
            list.add(title);
        }
        for (Channel channel : channels) {
            list.add(channel);
        }

        return list;
    }

    /**
     * With no parent, getGroups keeps only groups that have no parent link, and getChannelsInGroup
     * returns channels whose group_id is -1.
     */
    public List<Object> getTopLevelItems() {
        return getGroupsAndChannels(null);
    }

    private List<Channel> getTopLevelChannels() {

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        List<Channel> itemList = new ArrayList<Channel>();

        // A group_id of -1 marks a channel that sits in no group.
        String query = "SELECT * FROM " + CHANNEL_TABLE + " WHERE group_id = -1 ORDER BY sort_order ASC";

        Cursor c = sqLiteDatabase.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                Channel channel = new Channel();
                channel.setChannelId(c.getInt(0));
                channel.setGroupId(c.getInt(1));
                channel.setName(c.getString(2));
                channel.setLabel1Title(c.getString(3));
                channel.setLabel1Text(c.getString(4));
                channel.setLabel2Title(c.getString(5));
                channel.setLabel2Text(c.getString(6));
                channel.setLabel3Title(c.getString(7));
                channel.setLabel3Text(c.getString(8));
                channel.setImageName(c.getString(9));
                channel.setChannelDescription(c.getString(10));
                channel.setSortOrder(c.getInt(11));
                channel.setLabel4Title(c.getString(12));
                channel.setLabel4Text(c.getString(13));
                // Index 14 is image_media_id. The status and the media are each fetched with a
                // separate query per channel.
                channel.setMediaId(c.getLong(14));
                channel.setStatusId(getChannelStatusId(channel.getChannelId()));
                channel.setMedia(getImageMedia(channel.getMediaId()));
                itemList.add(channel);
            } while (c.moveToNext());
        }

        c.close();
        return itemList;
    }

    private List<Channel> getChannelsInGroup(Integer groupId) {

        // The null test comes first so that comparing with -1 never unboxes a null Integer; both
        // null and -1 mean top level.
        if (groupId == null || groupId == -1) {
            return getTopLevelChannels();
        } else {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            List<Channel> itemList = new ArrayList<Channel>();

            String query = "SELECT * FROM " + CHANNEL_TABLE + " WHERE group_id = " + groupId + " ORDER BY sort_order ASC";
            Cursor c = sqLiteDatabase.rawQuery(query, null);

            if (c.moveToFirst()) {
                do {
                    Channel channel = new Channel();
                    channel.setChannelId(c.getInt(0));
                    channel.setGroupId(c.getInt(1));
                    channel.setName(c.getString(2));
                    channel.setLabel1Title(c.getString(3));
                    channel.setLabel1Text(c.getString(4));
                    channel.setLabel2Title(c.getString(5));
                    channel.setLabel2Text(c.getString(6));
                    channel.setLabel3Title(c.getString(7));
                    channel.setLabel3Text(c.getString(8));
                    channel.setImageName(c.getString(9));
                    channel.setChannelDescription(c.getString(10));
                    channel.setSortOrder(c.getInt(11));
                    channel.setLabel4Title(c.getString(12));
                    channel.setLabel4Text(c.getString(13));
                    channel.setMediaId(c.getLong(14));
                    channel.setStatusId(getChannelStatusId(channel.getChannelId()));
                    channel.setMedia(getImageMedia(channel.getMediaId()));
                    itemList.add(channel);
                } while (c.moveToNext());
            }

            c.close();
            return itemList;
        }
    }

    /**
     * Returns null when the id is unknown. The link table's columns are read below as
     * parent_group_id at index 0 and child_group_id at index 1.
     */
    public ChannelGroup getGroup(int id) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + GROUP_TABLE + " WHERE group_id = " + id, null);

        if (c.moveToFirst()) {
            ChannelGroup group = new ChannelGroup();
            group.setId(c.getInt(0));
            group.setTitle(c.getString(1));
            group.setLabel1Title(c.getString(2));
            group.setLabel1Text(c.getString(3));
            group.setLabel2Title(c.getString(4));
            group.setLabel2Text(c.getString(5));
            group.setLabel3Title(c.getString(6));
            group.setLabel3Text(c.getString(7));
            group.setImageName(c.getString(8));
            group.setDescription(c.getString(9));
            group.setSortOrder(c.getInt(10));
            group.setMediaId(c.getLong(11));
            group.setMedia(getImageMedia(group.getMediaId()));

            // Rows where this group is the parent give child ids (getChildIds). The next query's
            // rows where it is the child give parent ids (getParentIds).
            Cursor c2 = sqLiteDatabase.rawQuery("SELECT * FROM " + GROUP_LINK_TABLE + " WHERE parent_group_id = " + group.getId(), null);
            if (c2.moveToFirst()) {
                do {
                    group.addChildId(c2.getInt(1));
                } while (c2.moveToNext());
            }
            c2.close();

            Cursor c3 = sqLiteDatabase.rawQuery("SELECT * FROM " + GROUP_LINK_TABLE + " WHERE child_group_id = " + group.getId(), null);

            if (c3.moveToFirst()) {
                do {
                    group.addParentId(c3.getInt(0));
                } while (c3.moveToNext());
            }
            c3.close();
            c.close();
            return group;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * With a parent and onlyOrphans false, only groups linked as children of that parent are
     * loaded. Otherwise every group is loaded: with onlyOrphans true the whole list is returned,
     * and with a null parent only groups without parent links are kept.
     */
    private List<ChannelGroup> getGroups(Integer parentID, boolean onlyOrphans) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        List<ChannelGroup> groupList = new ArrayList<ChannelGroup>();

        String rawQuery = "SELECT * FROM " + GROUP_TABLE + " ORDER BY sort_order";

        // The WHERE on the link table's parent_group_id keeps only joined rows, so groups without
        // a link to this parent drop out. A pair stored twice in the link table would list the
        // group twice.
        if (parentID != null && !onlyOrphans)
            rawQuery = "SELECT a.* FROM " + GROUP_TABLE + " a " +
                    " LEFT JOIN " + GROUP_LINK_TABLE + " b ON b.child_group_id = a.group_id " +
                    "WHERE b.parent_group_id = " + parentID + " ORDER BY a.sort_order";

        Cursor c = sqLiteDatabase.rawQuery(rawQuery, null);

        if (c.moveToFirst()) {

            do {
                ChannelGroup group = new ChannelGroup();
                group.setId(c.getInt(0));
                group.setTitle(c.getString(1));
                group.setLabel1Title(c.getString(2));
                group.setLabel1Text(c.getString(3));
                group.setLabel2Title(c.getString(4));
                group.setLabel2Text(c.getString(5));
                group.setLabel3Title(c.getString(6));
                group.setLabel3Text(c.getString(7));
                group.setImageName(c.getString(8));
                group.setDescription(c.getString(9));
                group.setSortOrder(c.getInt(10));
                group.setMediaId(c.getLong(11));
                group.setMedia(getImageMedia(group.getMediaId()));

                Cursor c2 = sqLiteDatabase.rawQuery("SELECT * FROM " + GROUP_LINK_TABLE + " WHERE parent_group_id = " + group.getId(), null);
                if (c2.moveToFirst()) {
                    do {
                        group.addChildId(c2.getInt(1));
                    } while (c2.moveToNext());
                }

                c2.close();

                Cursor c3 = sqLiteDatabase.rawQuery("SELECT * FROM " +
                        GROUP_LINK_TABLE + " WHERE child_group_id = " + group.getId(), null);

                if (c3.moveToFirst()) {
                    do {
                        group.addParentId(c3.getInt(0));
                    } while (c3.moveToNext());
                }

                c3.close();

                // Without a parent only top-level groups (no parents of their own) are listed
                if (parentID == null && !onlyOrphans) {
                    if (group.getParentIds().length == 0)
                        groupList.add(group);
                } else
                    groupList.add(group);

            } while (c.moveToNext());
        }
        c.close();

        return groupList;
    }

    private List<ChannelGroup> getGroups(Integer parentID) {
        return getGroups(parentID, false);
    }

    public ArrayList<AgentNotification> getNotifications() {

        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<AgentNotification> notifications = new ArrayList<AgentNotification>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + NOTIFICATIONS_TABLE + " ORDER BY DATE DESC", null);

        if (cursor.moveToFirst()) {
            do {
                AgentNotification notification = new AgentNotification();
                notification.setId(cursor.getInt(0));
                notification.setText(cursor.getString(1));
                notification.setDate(cursor.getString(2));
                notification.setRead(cursor.getInt(3));
                notifications.add(notification);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return notifications;
    }

    public void markAllNotificationsRead() {

        List<AgentNotification> notifications = getNotifications();
        for (AgentNotification notification : notifications) {
            // The read value is stored in the read column; 1 marks the notification as read.
            notification.setRead(1);
            // Each save is a replace by id that rewrites text and date with the values just read,
            // so only the read flag changes.
            saveNotification(notification);
        }
    }

    /**
     * Deleting a notification that is not stored changes nothing.
     */
    public void deleteNotification(int notificationId) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(NOTIFICATIONS_TABLE, "id = " + notificationId, null);
    }

    /**
     * Numeric columns are read as strings and parsed, so a NULL in sort_order, page_id,
     * image_width or image_height makes Integer.parseInt throw NumberFormatException.
     */
    public ArrayList<AboutPage> getAboutPages() {

        ArrayList<AboutPage> aboutPageList = new ArrayList<AboutPage>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT  * FROM " + ABOUT_PAGE_TABLE + " ORDER BY sort_order", null);

        if (c.moveToFirst()) {
            do {
                AboutPage aboutPage = new AboutPage();
                aboutPage.setId(Integer.parseInt(c.getString(0)));
                aboutPage.setName(c.getString(1));
                aboutPage.setImageName(c.getString(2));
                aboutPage.setSortOrder(Integer.parseInt(c.getString(3)));
                aboutPage.setPageId(Integer.parseInt(c.getString(4)));
                aboutPage.setPageName(c.getString(5));
                aboutPage.setLastModified(c.getString(6));
                aboutPage.setImageWidth(Integer.parseInt(c.getString(7)));
                aboutPage.setImageHeight(Integer.parseInt(c.getString(8)));
                aboutPage.setMediaId(c.getLong(9));
                aboutPage.setMedia(getImageMedia(aboutPage.getMediaId()));
                aboutPageList.add(aboutPage);
            } while (c.moveToNext());
        }
        c.close();

        return aboutPageList;
    }

    /**
     * Reads the help page table the same way getAboutPages reads about pages.
     */
    public ArrayList<HelpPage> getHelpPages() {

        ArrayList<HelpPage> helpPageList = new ArrayList<HelpPage>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT  * FROM " + HELP_PAGE_TABLE + " ORDER BY sort_order", null);

        if (c.moveToFirst()) {
            do {
                HelpPage helpPage = new HelpPage();
                helpPage.setId(Integer.parseInt(c.getString(0)));
                helpPage.setName(c.getString(1));
                helpPage.setImageName(c.getString(2));
                helpPage.setSortOrder(Integer.parseInt(c.getString(3)));
                helpPage.setPageId(Integer.parseInt(c.getString(4)));
                helpPage.setPageName(c.getString(5));
                helpPage.setLastModified(c.getString(6));
                helpPage.setImageWidth(Integer.parseInt(c.getString(7)));
                helpPage.setImageHeight(Integer.parseInt(c.getString(8)));
                helpPage.setMediaId(c.getLong(9));
                helpPage.setMedia(getImageMedia(helpPage.getMediaId()));
                helpPageList.add(helpPage);
            } while (c.moveToNext());
        }
        c.close();
        return helpPageList;
    }

    /**
     * As with deleteHelpPages, the trigger also removes the linked content pages and their blocks.
     */
    private void deleteAboutPages() {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ABOUT_PAGE_TABLE, null, null);
    }

    /**
     * The second argument is compared with sort_order, not with a field id; the contact readers
     * pass the value's sort position. Returns null when no custom label matches.
     */
    public Label getCustomLabel(int groupID, int fieldId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Label profileLabel = null;
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + PROFILE_CUSTOM_LABEL_TABLE + " WHERE group_id=" + groupID + " AND sort_order = " + fieldId, null);

        if (c1.moveToFirst()) {
            profileLabel = new Label();
            profileLabel.setValue(c1.getString(1));
            profileLabel.setSortOrder(c1.getInt(2));
            profileLabel.setGroupId(c1.getInt(3));
        }
        c1.close();

        return profileLabel;
    }

    /**
     * Returns the value of a matching row, or null when none is stored for this sort position and
     * field.
     */
    public String getProfileValue(int fieldId, int sort) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + PROFILE_VALUES_TABLE + " WHERE sort_order = " + sort + " AND field_id = " + fieldId,
                null);

        FieldValue profileFieldValue = new FieldValue();

        if (cursor.moveToFirst()) {
            profileFieldValue.setFieldId(cursor.getInt(1));
            profileFieldValue.setOrder(cursor.getInt(2));
            profileFieldValue.setValue(cursor.getString(3));
            cursor.close();
            return profileFieldValue.getValue();
        }

        return null;
    }

    /**
     * Sizes the list to the highest sort_order among question and answer values. MAX over no rows
     * is NULL, which getInt reads as 0 and which gives an empty list; a highest sort_order of 3
     * gives three empty entries for positions 1 to 3.
     */
    private ArrayList<SecurityQuestion> createSecurityQuestions() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        Cursor c1 = sqLiteDatabase.rawQuery(" SELECT MAX(" + PROFILE_VALUES_TABLE +".sort_order) FROM " + PROFILE_VALUES_TABLE + " LEFT JOIN " + PROFILE_FIELD_TABLE + " ON " +
                PROFILE_FIELD_TABLE +".id = " + PROFILE_VALUES_TABLE + ".field_id WHERE " + PROFILE_FIELD_TABLE + ".tag IN ('security.question','security.answer') ORDER BY " +
                PROFILE_VALUES_TABLE + ".sort_order", null);

        int maxSize = 0;

        if (c1.moveToFirst()) {
            maxSize = c1.getInt(0);
        }

        ArrayList<SecurityQuestion> contacts = new ArrayList<SecurityQuestion>();

        for (int i = 0; i < maxSize; i++) {
            SecurityQuestion contact = new SecurityQuestion();
            contacts.add(contact);
        }

        c1.close();

        return contacts;
    }

    /**
     * Sizes the list the same way as createSecurityQuestions, over the phone tags.
     */
    private ArrayList<PhoneContact> createPhoneContacts() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        Cursor c1 = sqLiteDatabase.rawQuery(" SELECT MAX(" + PROFILE_VALUES_TABLE +".sort_order) FROM " + PROFILE_VALUES_TABLE + " LEFT JOIN " + PROFILE_FIELD_TABLE + " ON " +
                PROFILE_FIELD_TABLE +".id = " + PROFILE_VALUES_TABLE + ".field_id WHERE " + PROFILE_FIELD_TABLE + ".tag IN ('phone.area','phone.country','phone.ext','phone.number') ORDER BY " +
                PROFILE_VALUES_TABLE + ".sort_order", null);

        int maxSize = 0;

        if (c1.moveToFirst()) {
            maxSize = c1.getInt(0);
        }

        ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();

        for (int i = 0; i < maxSize; i++) {
            PhoneContact contact = new IceContact();
            contacts.add(contact);
        }

        c1.close();

        return contacts;
    }

    /**
     * Sizes the list the same way, over the ice tags.
     */
    private ArrayList<IceContact> createIceContacts() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        Cursor c1 = sqLiteDatabase.rawQuery(" SELECT MAX(" + PROFILE_VALUES_TABLE +".sort_order) FROM " + PROFILE_VALUES_TABLE + " LEFT JOIN " + PROFILE_FIELD_TABLE + " ON " +
                PROFILE_FIELD_TABLE +".id = " + PROFILE_VALUES_TABLE + ".field_id WHERE " + PROFILE_FIELD_TABLE + ".tag IN ('ice.fullname','ice.phone.area','ice.phone.country','ice.phone.ext','ice.phone.number') ORDER BY " +
                PROFILE_VALUES_TABLE + ".sort_order", null);

        int maxSize = 0;

        if (c1.moveToFirst()) {
            maxSize = c1.getInt(0);
        }

        ArrayList<IceContact> contacts = new ArrayList<IceContact>();

        for (int i = 0; i < maxSize; i++) {
            IceContact contact = new IceContact();
            contacts.add(contact);
        }

        c1.close();

        return contacts;
    }
    
    /**
     * Counts the value rows at this sort position whose field belongs to the group, such as how
     * many fields of the second entry of a repeating group have values. The subquery's ORDER BY
     * does not affect the count.
     */
    public int countProfileValues(int groupId, int sort) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        Cursor c1 = sqLiteDatabase.rawQuery(
                "SELECT * FROM " + PROFILE_VALUES_TABLE + " WHERE sort_order = " + sort + " AND field_id IN (SELECT id FROM " +
                        PROFILE_FIELD_TABLE + " WHERE group_id = " + groupId + " ORDER BY sort_order)", null);

        int counter = 0;
        if (c1.moveToFirst()) {
            // getCount is read only after moveToFirst succeeds; an empty result keeps 0.
            counter = c1.getCount();
        }
        c1.close();
        return counter;
    }

    /**
     * Removes only the answers; field definitions, lists and labels stay in place.
     */
    public void deleteProfileValues() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(PROFILE_VALUES_TABLE, null, null);
    }

    /**
     * Empties every profile table, definitions and answers alike. saveSyncData calls it before
     * writing a fresh profile because the profile writers insert without keys.
     */
    public void deleteProfileData() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        sqLiteDatabase.delete(PROFILE_CUSTOM_LABEL_TABLE, null, null);
        sqLiteDatabase.delete(PROFILE_FIELD_TABLE, null, null);
        sqLiteDatabase.delete(PROFILE_GROUP_TABLE, null, null);
        sqLiteDatabase.delete(PROFILE_LABEL_TABLE, null, null);
        sqLiteDatabase.delete(PROFILE_LIST_TABLE, null, null);
        sqLiteDatabase.delete(PROFILE_LIST_ITEM_TABLE, null, null);
        sqLiteDatabase.delete(PROFILE_VALUES_TABLE, null, null);
    }

    public void deleteCustomLabels() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        sqLiteDatabase.delete(PROFILE_CUSTOM_LABEL_TABLE, null, null);
    }

    /**
     * Removes each group row and the links where it is the parent. Links naming it as a child
     * remain, which is why canDeleteGroup accepts a null group.
     */
    private void deleteGroups(ArrayList<Integer> groupIds) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        for (Integer id : groupIds) {
            sqLiteDatabase.delete(GROUP_TABLE, "group_id = " + id, null);
            sqLiteDatabase.delete(GROUP_LINK_TABLE, "parent_group_id = " + id, null);
        }
    }

    /**
     * Deletes all ids in one statement. Each deleted channel fires on_channel_delete, which
     * removes its pages and, through the chained triggers, their blocks.
     */
    private void deleteChannels(ArrayList<Integer> channelIds) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(CHANNEL_TABLE, "channel_id in (" + TextUtils.join(", ", channelIds) + ")", null);
    }

    /**
     * Deletes one id at a time, and each deletion fires on_page_delete for the page's blocks.
     */
    private void deletePages(ArrayList<Integer> pageIds) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        for (Integer id : pageIds) {
            sqLiteDatabase.delete(PAGE_TABLE, "page_id = " + id, null);
        }
    }

    /**
     * Each deletion fires on_block_delete, which clears the block's labels, images, text areas and
     * heights.
     */
    private void deleteBlocks(ArrayList<Integer> blockIds) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        for (Integer id : blockIds) {
            sqLiteDatabase.delete(BLOCK_TABLE, "block_id = " + id, null);
        }
    }

    /**
     * Removes stored entries by id. An entry whose id is 0 matches no stored row, since
     * autoincrement ids start at 1.
     */
    private void deleteBlocksRemaining(ArrayList<BlocksRemaining> blocksRemaining) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        for (BlocksRemaining table : blocksRemaining) {
            sqLiteDatabase.delete(BLOCKS_REMAINING_TABLE, "id = " + table.getId(), null);
        }
    }

    /**
     * Does the same two deletions as deleteGroups, for a single id.
     */
    private void deleteGroup(int groupId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(GROUP_TABLE, "group_id = " + groupId, null);
        sqLiteDatabase.delete(GROUP_LINK_TABLE, "parent_group_id = " + groupId, null);
    }

    /**
     * Checks every stored group, not only top-level ones, and removes each one whose subtree holds
     * no channels. A group deleted earlier in the loop returns null from getGroup when reached as
     * a child, and canDeleteGroup treats that as empty.
     */
    private void deleteRemovableGroups() {

        List<ChannelGroup> groups = getGroups(null, true);

        for (ChannelGroup group : groups) {

            if (canDeleteGroup(group))
                deleteGroup(group.getId());
        }
    }

    /**
     * SQLite column names are case-insensitive, so BLOCK_ID matches block_id.
     */
    public boolean blockExists(int blockId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        boolean exists = false;
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + BLOCK_TABLE + " WHERE BLOCK_ID = " + blockId, null);
        if (c1.moveToFirst()) {
            exists = true;
        }
        c1.close();
        return exists;
    }

    public boolean pageExists(int pageId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        boolean exists = false;
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + PAGE_TABLE + " WHERE PAGE_ID= " + pageId, null);
        if (c1.moveToFirst()) {
            exists = true;
        }
        c1.close();
        return exists;
    }

    /**
     * Children come back in iIndex order; a parent with no children gives an empty list.
     */
    public List<LayoutChild> getLayoutChildren(int parentId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        List<LayoutChild> list = new ArrayList<LayoutChild>();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + LAYOUT_CHILD_TABLE + " WHERE PARENT_ID = " + parentId + " ORDER BY iIndex", null);
        if (c1.moveToFirst()) {

            do {
                LayoutChild child = new LayoutChild();
                child.setLayoutId(c1.getInt(0));
                child.setChildIndex(c1.getInt(1));
                child.setParentId(c1.getInt(2));
                child.setLayoutType(LayoutElement.ElementType.valueOf(c1.getString(3)));
                list.add(child);
            } while (c1.moveToNext());
        }
        c1.close();
        return list;
    }

    /**
     * Returns null when the image layout row is missing.
     */
    public ImageElement getLayoutImage(int layoutId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + LAYOUT_IMAGE_TABLE + " WHERE LAYOUT_ID = " + layoutId, null);
        if (c1.moveToFirst()) {
            c1.moveToFirst();
            ImageElement image = new ImageElement();
            image.setLayoutId(c1.getInt(0));
            image.setWidth(c1.getDouble(1));
            image.setMaxHeight(c1.getDouble(2));
            image.setMinHeight(c1.getDouble(3));
            image.setMarginRight(c1.getDouble(4));
            image.setMarginLeft(c1.getDouble(5));
            image.setMarginBottom(c1.getDouble(6));
            image.setMarginTop(c1.getDouble(7));
            image.setBackgroundColor(c1.getLong(8));
            c1.close();
            return image;
        }
        c1.close();
        return null;
    }

    /**
     * Only the id, width and height bounds are read back.
     */
    public SpacerElement getLayoutSpacer(int layoutId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + LAYOUT_SPACER_TABLE + " WHERE LAYOUT_ID = " + layoutId, null);
        if (c1.moveToFirst()) {
            c1.moveToFirst();
            SpacerElement spacer = new SpacerElement();
            spacer.setLayoutId(c1.getInt(0));
            spacer.setWidth(c1.getDouble(1));
            spacer.setMaxHeight(c1.getDouble(2));
            spacer.setMinHeight(c1.getDouble(3));
            c1.close();
            return spacer;
        }
        c1.close();
        return null;
    }

    /**
     * Unlike getLayoutImage, this does not check the moveToFirst result. With no row for the id,
     * getInt throws CursorIndexOutOfBoundsException, so callers must pass a stored id, such as one
     * from getLayoutManagerIds.
     */
    public ManagerElement getLayoutManager(int layoutId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + LAYOUT_MANAGER_TABLE + " WHERE LAYOUT_ID = " + layoutId, null);
        c1.moveToFirst();
        ManagerElement manager = new ManagerElement();
        manager.setLayoutId(c1.getInt(0));
        manager.setWidth(c1.getDouble(1));
        manager.setMaxHeight(c1.getDouble(2));
        manager.setMinHeight(c1.getDouble(3));
        manager.setMarginRight(c1.getDouble(4));
        manager.setMarginLeft(c1.getDouble(5));
        manager.setMarginBottom(c1.getDouble(6));
        manager.setMarginTop(c1.getDouble(7));
        manager.setBackgroundColor(c1.getLong(8));
        manager.setOrientation(ManagerElement.Orientation.valueOf(c1.getString(9)));
        c1.close();
        return manager;
    }

    /**
     * Assumes the row exists, as getLayoutManager does. Index 13 holds the stored font size and
     * index 15 the wysiwyg flag.
     */
    public TextAreaElement getLayoutTextArea(int layoutId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + LAYOUT_TEXT_AREA_TABLE + " WHERE LAYOUT_ID = " + layoutId, null);
        c1.moveToFirst();
        TextAreaElement textArea = new TextAreaElement();
        textArea.setLayoutId(c1.getInt(0));
        textArea.setWidth(c1.getDouble(1));
        textArea.setMaxHeight(c1.getDouble(2));
        textArea.setMinHeight(c1.getDouble(3));
        textArea.setMarginRight(c1.getDouble(4));
        textArea.setMarginLeft(c1.getDouble(5));
        textArea.setMarginBottom(c1.getDouble(6));
        textArea.setMarginTop(c1.getDouble(7));
        textArea.setBackgroundColor(c1.getLong(8));
        textArea.setText(c1.getString(9));
        textArea.setAlignment(Alignment.valueOf(c1.getString(10)));
        textArea.setFontFamily(c1.getString(11));
        textArea.setColor(c1.getLong(12));
        textArea.setFontSize(EmailValidator.toFontSize(c1.getInt(13)));
        textArea.setFontStyle(FontStyle.valueOf(c1.getString(14)));
        textArea.setWysiwygEnabled(c1.getInt(15) > 0);
        c1.close();
        return textArea;
    }

    /**
     * Also assumes the row exists; the columns are read in layoutLabelTableSql order.
     */
    public LabelElement getLayoutLabel(int layoutId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + LAYOUT_LABEL_TABLE + " WHERE LAYOUT_ID = " + layoutId, null);
        c1.moveToFirst();

        LabelElement label = new LabelElement();

        label.setLayoutId(c1.getInt(0));
        label.setWidth(c1.getDouble(1));
        label.setMaxHeight(c1.getDouble(2));
        label.setMinHeight(c1.getDouble(3));
        label.setMarginRight(c1.getDouble(4));
        label.setMarginLeft(c1.getDouble(5));
        label.setMarginBottom(c1.getDouble(6));
        label.setMarginTop(c1.getDouble(7));
        label.setBackgroundColor(c1.getLong(8));
        label.setText(c1.getString(9));
        label.setAlignment(Alignment.valueOf(c1.getString(10)));
        label.setFontFamily(c1.getString(11));
        label.setColor(c1.getLong(12));
        label.setFontSize(EmailValidator.toFontSize(c1.getInt(13)));
        label.setFontStyle(FontStyle.valueOf(c1.getString(14)));

        c1.close();
        return label;
    }

    /**
     * Returns null when this layout element has no label row for the block; saveSyncData uses that
     * to tell new labels from changed ones.
     */
    public BlockLabel getLabel(int layoutID, int blockID) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + LABEL_TABLE + " WHERE LAYOUT_ID = " + layoutID + " AND BLOCK_ID = " + blockID,
                null);

        if (c1.moveToFirst()) {
            BlockLabel label = new BlockLabel();
            label.setLayoutId(c1.getInt(0));
            label.setBlockId(c1.getInt(1));
            label.setText(c1.getString(2));
            label.setHidden(c1.getInt(3));
            label.setActionType(BlockLabel.ActionType.valueOf(c1.getString(4)));
            label.setActionData(c1.getString(5));
            c1.close();
            return label;
        } else {
            c1.close();
            return null;
        }
    }

    private ArrayList<BlockLabel> getLabels(int blockID) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + LABEL_TABLE + " WHERE BLOCK_ID = " + blockID, null);

        ArrayList<BlockLabel> list = new ArrayList<BlockLabel>();

        if (c1.moveToFirst()) {
            do {
                BlockLabel label = new BlockLabel();
                label.setLayoutId(c1.getInt(0));
                label.setBlockId(c1.getInt(1));
                label.setText(c1.getString(2));
                label.setHidden(c1.getInt(3));
                label.setActionType(BlockLabel.ActionType.valueOf(c1.getString(4)));
                label.setActionData(c1.getString(5));
                list.add(label);
            } while (c1.moveToNext());
        }
        c1.close();
        return list;
    }

    /**
     * Loads the page's blocks and attaches each block's text areas, labels and images with their
     * own queries. It then adds the page's blocks-remaining entries and sorts the mixed list in
     * Java. Collections.sort is stable, so items the comparator treats as equal keep the SQL
     * order; two unpinned blocks with the same last modified time, for example, stay in block_id
     * descending order.
     */
    public List<ModelBase> getBlocks(int pageID) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        List<Object> pageList = new ArrayList<Object>();

        List<Block> blockList = new ArrayList<Block>();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + BLOCK_TABLE + " WHERE PAGE_ID = " + pageID + " ORDER BY pinned DESC, sort_order ASC, last_modified DESC,block_id DESC", null);

        if (c1.moveToFirst()) {
            do {
                Block block = new Block();
                block.setBlockId(c1.getInt(0));
                block.setPageId(c1.getInt(1));
                boolean pinned = c1.getInt(2) == 1;
                block.setPinned(pinned);
                block.setSortOrder(c1.getInt(3));
                block.setLastModified(c1.getLong(4));
                block.setLayoutManagerId(c1.getInt(5));
                blockList.add(block);
            } while (c1.moveToNext());
        }
        c1.close();

        for (Block block : blockList) {
            block.setTextAreas(getTextAreas(block.getBlockId()));
            block.setLabels(getLabels(block.getBlockId()));
            block.setImages(getBlockImages(block.getBlockId()));
        }

        pageList.addAll(blockList);
        pageList.addAll(getBlocksRemaining(pageID));

        Collections.sort(pageList, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                if (lhs instanceof Block && rhs instanceof Block) {
                    Block ourLhs = (Block) lhs;
                    Block ourRhs = (Block) rhs;

                    // Pinned blocks come first, ordered by sort order; the rest newest first
                    if (ourLhs.isPinned() != ourRhs.isPinned()) {
                        return Boolean.valueOf(ourRhs.isPinned()).compareTo(ourLhs.isPinned());
                    }

                    if (ourLhs.isPinned()) {
                        return Integer.valueOf(ourLhs.getSortOrder()).compareTo(ourRhs.getSortOrder());
                    } else {
                        return Long.valueOf(ourRhs.getLastModified()).compareTo(ourLhs.getLastModified());
                    }
                } else if (lhs instanceof BlocksRemaining && rhs instanceof BlocksRemaining) {
                    BlocksRemaining ourLhs = (BlocksRemaining) lhs;
                    BlocksRemaining ourRhs = (BlocksRemaining) rhs;

                    // To-block dates are compared as text without case, with later strings first.
                    return ourRhs.getToBlockDate().compareToIgnoreCase(ourLhs.getToBlockDate());
                } else {
                    // Between a block and an entry, a pinned block comes first; otherwise the
                    // block's last modified time is compared with the entry's to-block date parsed as a time, newest first.
                    Block ourLhs;
                    BlocksRemaining ourEntry;

                    if ((lhs instanceof Block)) {
                        ourLhs = (Block) lhs;
                        ourEntry = (BlocksRemaining) rhs;
                    } else {
                        ourLhs = (Block) rhs;
                        ourEntry = (BlocksRemaining) lhs;
                    }

                    if (ourLhs.isPinned()) {
                        return (lhs instanceof Block) ? -1 : 1;
                    }

                    // Example: an unpinned block with last modified 2000 is on the left, and an
                    // entry whose to-block date parses to 1500 is on the right. Comparing 1500
                    // with 2000 is negative, so the newer block sorts first; with the sides
                    // swapped the comparison reverses and the entry still sorts after.
                    long rhsTime = DateFormatter.parseTimestamp(ourEntry.getToBlockDate());
                    return (lhs instanceof Block) ? Long.valueOf(rhsTime).compareTo(ourLhs.getLastModified()) : Long.valueOf(ourLhs.getLastModified()).compareTo(rhsTime);
                }
            }
        });

        // The raw cast lets the mixed list of blocks and entries be returned as ModelBase items.
        return (List) pageList;
    }

    /**
     * Returns only pages with this channel id; pages stored with a null channel_id are never
     * returned.
     */
    public List<ContentPage> getPages(int channelID) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        List<ContentPage> pageList = new ArrayList<ContentPage>();

        String query;

        query = "SELECT * FROM " + PAGE_TABLE + " WHERE channel_id = " + channelID + " ORDER BY sort_order";

        Cursor c = sqLiteDatabase.rawQuery(query, null);

        if (c.moveToFirst()) {
            do {
                ContentPage page = new ContentPage();
                page.setPageId(c.getInt(0));
                page.setName(c.getString(1));
                page.setChannelOrder(c.getInt(2));
                page.setChannelId(c.getInt(3));
                page.setImageName(c.getString(4));
                // A stored sort_blocks name that is not a SortOrder constant makes valueOf throw.
                page.setSortOrder(ContentPage.SortOrder.valueOf(c.getString(5)));
                page.setMediaId(c.getLong(6));
                page.setMedia(getImageMedia(page.getMediaId()));
                pageList.add(page);
            } while (c.moveToNext());
        }
        c.close();

        return pageList;
    }

    /**
     * Replaces the channel's single status row.
     */
    public void setChannelStatus(int channel_status_id, int channel_id) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("channel_status_id", channel_status_id);
        contentValues.put("channel_id", channel_id);

        sqLiteDatabase.replace(STATUS_TABLE, null, contentValues);
    }

    /**
     * Returns null when the channel has no status row; the primary key allows at most one.
     */
    public Integer getChannelStatusId(int channelId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Integer statusID = null;
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + STATUS_TABLE + " WHERE " + "channel_id = " + channelId, null);

        if (c1.moveToFirst()) {
            do {
                statusID = c1.getInt(1);
            } while (c1.moveToNext());
        }
        c1.close();
        return statusID;
    }

    /**
     * Returns null when the id is unknown. Otherwise it reads the row the same way
     * getChannelsInGroup does, with the status and media looked up separately.
     */
    public Channel getChannel(int id) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + CHANNEL_TABLE + " WHERE channel_id = " + id, null);
        if (c1.moveToFirst()) {
            Channel channel = new Channel();
            channel.setChannelId(c1.getInt(0));
            channel.setGroupId(c1.getInt(1));
            channel.setName(c1.getString(2));
            channel.setLabel1Title(c1.getString(3));
            channel.setLabel1Text(c1.getString(4));
            channel.setLabel2Title(c1.getString(5));
            channel.setLabel2Text(c1.getString(6));
            channel.setLabel3Title(c1.getString(7));
            channel.setLabel3Text(c1.getString(8));
            channel.setImageName(c1.getString(9));
            channel.setChannelDescription(c1.getString(10));
            channel.setSortOrder(c1.getInt(11));
            channel.setLabel4Title(c1.getString(12));
            channel.setLabel4Text(c1.getString(13));
            channel.setMediaId(c1.getLong(14));
            channel.setStatusId(getChannelStatusId(channel.getChannelId()));
            channel.setMedia(getImageMedia(channel.getMediaId()));

            c1.close();
            return channel;
        } else {
            c1.close();
            return null;
        }
    }

    /**
     * Applies one sync payload in a single transaction and returns whether it was committed. Every
     * helper below calls getWritableDatabase, which returns this same cached connection, so their
     * writes join the transaction. Any exception skips setTransactionSuccessful, endTransaction
     * then rolls everything back, and false is returned.
     */
    public boolean saveSyncData(Dataset data) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        sqLiteDatabase.beginTransaction();

        try {
            // Profile data is replaced as a whole: everything is deleted, then groups with their
            // labels and fields, lists with their items, answers and custom labels are written
            // again.
            if (data.isProfileReady()) {

                deleteProfileData();

                for (Group group : data.getConfig().getGroups()) {
                    saveProfileGroup(group);
                    for (Label label : group.getLabels()) {
                        saveProfileLabel(label);
                    }

                    for (FieldDef field : group.getFields()) {
                        saveProfileField(field);
                    }
                }

                for (ListDef list : data.getConfig().getLists()) {
                    saveProfileList(list);
                    for (ListItem listItem : list.getListItems()) {
                        saveProfileListItem(listItem);
                    }
                }

                for (FieldValue value : data.getFieldValues()) {
                    saveProfileValue(value);
                }

                for (Label label : data.getCustomLabels()) {
                    saveProfileCustomLabel(label);
                }
            }

            // These deletions happen before the page loops below, so content pages removed by the
            // about and help delete triggers are written again from getAboutHelpPages.
            if (data.isAboutPagesReplaced()) {
                deleteAboutPages();
            }

            if (data.isHelpPagesReplaced()) {
                deleteHelpPages();
            }

            // Groups are written before channels and channels before pages. The tables declare no
            // foreign keys, so SQLite does not enforce this order.
            for (int i = 0; i < data.getNewGroups().size(); i++) {
                ChannelGroup group = data.getNewGroups().get(i);
                saveGroup(group);
            }

            for (int i = 0; i < data.getNewChannels().size(); i++) {
                Channel channel = data.getNewChannels().get(i);
                saveChannel(channel);
            }

            for (int i = 0; i < data.getAboutHelpPages().size(); i++) {
                ContentPage page = data.getAboutHelpPages().get(i);
                savePage(page);
            }

            for (int i = 0; i < data.getNewPages().size(); i++) {
                ContentPage page = data.getNewPages().get(i);
                savePage(page);
            }

            for (int i = 0; i < data.getUpdatedPages().size(); i++) {
                ContentPage page = data.getUpdatedPages().get(i);
                savePage(page);
            }

            // Each block is saved first. Each of its child rows is then compared with the stored
            // one before being overwritten, so the old values can still be read.
            for (int i = 0; i < data.getBlocks().size(); i++) {
                saveBlock(data.getBlocks().get(i));

                // Cached block heights are dropped when visible content changed
                boolean startingRefresh = false;

                for (BlockLabel label : data.getBlocks().get(i).getLabels()) {
                    BlockLabel oldLabel = getLabel(label.getLayoutId(), label.getBlockId());

                    if (oldLabel != null) {
                        // Text is compared without case and hidden as a number: a change from Open
                        // to open keeps the cached heights, while a hidden flag going from 0 to 1
                        // drops them. A label with no stored row counts as new and never triggers
                        // a refresh.
                        if (!oldLabel.getText().equalsIgnoreCase(label.getText()) || (oldLabel.getHidden() != label.getHidden())) {
                            startingRefresh = true;
                        }
                    }

                    saveLabel(label);
                }

                for (BlockImage image : data.getBlocks().get(i).getImages()) {
                    BlockImage oldImage = getBlockImage(image.getLayoutId(), image.getBlockId());

                    if (oldImage != null) {
                        // If the incoming image has a null name, equalsIgnoreCase returns false
                        // and the heights are dropped, even though the null-named image itself is
                        // not saved below.
                        if (!oldImage.getImageName().equalsIgnoreCase(image.getImageName()) || (oldImage.getHidden() != image.getHidden())) {
                            startingRefresh = true;
                        }
                    }

                    if (image.getImageName() != null)
                        saveBlockImage(image);

                }

                for (BlockTextArea textArea : data.getBlocks().get(i).getTextAreas()) {
                    BlockTextArea oldTextArea = getTextArea(textArea.getLayoutId(), textArea.getBlockId());

                    if (oldTextArea != null) {
                        if (!oldTextArea.getText().equalsIgnoreCase(textArea.getText()) || (oldTextArea.getHidden() != textArea.getHidden())) {
                            startingRefresh = true;
                        }
                    }

                    saveTextArea(textArea);
                }

                if (startingRefresh) {
                    // deleteBlockHeights removes the block's heights for every orientation.
                    deleteBlockHeights(data.getBlocks().get(i).getBlockId());
                }
            }

            // Pinned blocks go through the same save and change check as ordinary blocks.
            for (int i = 0; i < data.getPinnedBlocks().size(); i++) {
                saveBlock(data.getPinnedBlocks().get(i));

                boolean startingRefresh = false;

                for (BlockLabel label : data.getPinnedBlocks().get(i).getLabels()) {
                    BlockLabel oldLabel = getLabel(label.getLayoutId(), label.getBlockId());

                    if (oldLabel != null) {
                        if (!oldLabel.getText().equalsIgnoreCase(label.getText()) || (oldLabel.getHidden() != label.getHidden())) {
                            startingRefresh = true;
                        }
                    }

                    saveLabel(label);
                }

                for (BlockImage image : data.getPinnedBlocks().get(i).getImages()) {
                    BlockImage oldImage = getBlockImage(image.getLayoutId(), image.getBlockId());

                    if (oldImage != null) {
                        if (!oldImage.getImageName().equalsIgnoreCase(image.getImageName()) || (oldImage.getHidden() != image.getHidden())) {
                            startingRefresh = true;
                        }
                    }

                    if (image.getImageName() != null)
                        saveBlockImage(image);

                }

                for (BlockTextArea textArea : data.getPinnedBlocks().get(i).getTextAreas()) {
                    BlockTextArea oldTextArea = getTextArea(textArea.getLayoutId(), textArea.getBlockId());

                    if (oldTextArea != null) {
                        if (!oldTextArea.getText().equalsIgnoreCase(textArea.getText()) || (oldTextArea.getHidden() != textArea.getHidden())) {
                            startingRefresh = true;
                        }
                    }

                    saveTextArea(textArea);
                }

                if (startingRefresh) {
                    deleteBlockHeights(data.getPinnedBlocks().get(i).getBlockId());
                }
            }

            // Each layout manager is saved together with its child links. The element settings are
            // saved from the separate image, spacer, label and text area lists below.
            for (int i = 0; i < data.getLayout().getManagers().size(); i++) {
                saveLayoutManager(data.getLayout().getManagers().get(i));
                for (int i2 = 0; i2 < data.getLayout().getManagers().get(i).getChildren().size(); i2++) {
                    saveLayoutChild(data.getLayout().getManagers().get(i).getChildren().get(i2));
                }
            }

            for (int i = 0; i < data.getLayout().getImages().size(); i++) {
                saveLayoutImage(data.getLayout().getImages().get(i));
            }

            for (int i = 0; i < data.getLayout().getSpacers().size(); i++) {
                saveLayoutSpacer(data.getLayout().getSpacers().get(i));
            }

            for (int i = 0; i < data.getLayout().getLabels().size(); i++) {
                saveLayoutLabel(data.getLayout().getLabels().get(i));
            }

            for (int i = 0; i < data.getLayout().getTextAreas().size(); i++) {
                saveLayoutTextArea(data.getLayout().getTextAreas().get(i));
            }

            // Each status pairing replaces the channel's status row.
            for (int i = 0; i < data.getAgentChannelStatuses().size(); i++) {
                setChannelStatus(data.getAgentChannelStatuses().get(i).getStatusId(), data.getAgentChannelStatuses().get(i).getChannelId());
            }

            for (int i = 0; i < data.getChannelStatusTypes().size(); i++) {
                saveChannelStatus(data.getChannelStatusTypes().get(i));
            }

            for (int i = 0; i < data.getAboutPages().size(); i++) {
                saveAboutPage(data.getAboutPages().get(i));
            }

            for (int i = 0; i < data.getHelpPages().size(); i++) {
                saveHelpPage(data.getHelpPages().get(i));
            }

            // Runs after both block loops, so the pinned flag written here is the final value for
            // these blocks.
            for (int i = 0; i < data.getPinnedBlocks().size(); i++) {
                saveBlockPinned(data.getPinnedBlocks().get(i));
            }

            for (BlocksRemaining table : data.getNewBlocksRemaining()) {
                saveBlocksRemaining(table);
            }

            // Updated channels and groups are written after the new ones, so for an id that
            // appears in both lists the updated version is kept.
            for (int i = 0; i < data.getUpdatedChannels().size(); i++) {
                saveChannel(data.getUpdatedChannels().get(i));
            }

            for (int i = 0; i < data.getUpdatedGroups().size(); i++) {
                saveGroup(data.getUpdatedGroups().get(i));
            }

            for (int i = 0; i < data.getRemovedChannelIds().size(); i++) {
                deleteChannels(data.getRemovedChannelIds());
            }

            for (int i = 0; i < data.getRemovedGroupIds().size(); i++) {
                deleteGroups(data.getRemovedGroupIds());
            }

            for (int i = 0; i < data.getRemovedPageIds().size(); i++) {
                deletePages(data.getRemovedPageIds());
            }

            for (int i = 0; i < data.getRemovedBlockIds().size(); i++) {
                deleteBlocks(data.getRemovedBlockIds());
            }

            // Entries the payload lists as fetched are removed after the new entries have been
            // saved above.
            deleteBlocksRemaining(data.getFetchedBlocksRemaining());

            // Runs after all removals and updates, so the channels it counts are those left once
            // this sync is applied.
            deleteRemovableGroups();

            for (AgentNotification notification : data.getNotifications()) {
                // A deleted entry in the payload means remove the notification. Any other entry
                // is stored or updated by id.
                if (notification.isDeleted()) {
                    deleteNotification(notification.getId());
                } else {
                    saveNotification(notification);
                }
            }

            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Commits when setTransactionSuccessful was reached and otherwise rolls back; it runs
            // before the return in the catch completes.
            sqLiteDatabase.endTransaction();
        }
        return true;
    }

    /**
     * The page's entries come back in table order; getBlocks sorts them together with the blocks.
     */
    private ArrayList<BlocksRemaining> getBlocksRemaining(int pageID) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + BLOCKS_REMAINING_TABLE + " WHERE page_id=" + pageID, null);
        ArrayList<BlocksRemaining> blocksRemaining = new ArrayList<BlocksRemaining>();

        if (c.moveToFirst()) {
            do {
                BlocksRemaining blockRemaining = new BlocksRemaining();
                blockRemaining.setId(c.getInt(0));
                blockRemaining.setPageId(c.getInt(1));
                blockRemaining.setBlocksRemaining(c.getInt(2));
                blockRemaining.setFromBlockDate(c.getString(3));
                blockRemaining.setFromBlockId(c.getInt(4));
                blockRemaining.setToBlockDate(c.getString(5));
                blockRemaining.setToBlockId(c.getInt(6));
                blocksRemaining.add(blockRemaining);
            } while (c.moveToNext());
        }
        c.close();

        return blocksRemaining;
    }

    /**
     * Returns null when no entry with this id belongs to the page.
     */
    public BlocksRemaining getBlocksRemainingEntry(int pageId, int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        BlocksRemaining blockRemaining = null;
        Cursor c = db.rawQuery("SELECT * FROM " + BLOCKS_REMAINING_TABLE + " WHERE page_id=" + pageId + " AND id=" + id, null);

        if (c.moveToFirst()) {
            blockRemaining = new BlocksRemaining();
            blockRemaining.setId(c.getInt(0));
            blockRemaining.setPageId(c.getInt(1));
            blockRemaining.setBlocksRemaining(c.getInt(2));
            blockRemaining.setFromBlockDate(c.getString(3));
            blockRemaining.setFromBlockId(c.getInt(4));
            blockRemaining.setToBlockDate(c.getString(5));
            blockRemaining.setToBlockId(c.getInt(6));
        }
        c.close();

        return blockRemaining;
    }

    /**
     * Each image's media is loaded with its own query, and images without media get null.
     */
    private ArrayList<BlockImage> getBlockImages(int blockID) {

        ArrayList<BlockImage> blockImages = new ArrayList<BlockImage>();

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c2 = sqLiteDatabase.rawQuery("SELECT * FROM " + BLOCK_IMAGE_TABLE + " WHERE " + "BLOCK_ID = " + blockID, null);

        if (c2.moveToFirst()) {
            do {
                BlockImage image = new BlockImage();
                image.setLayoutId(c2.getInt(0));
                image.setBlockId(c2.getInt(1));
                image.setHidden(c2.getInt(2));
                image.setAspectRatio(c2.getDouble(3));
                image.setImageName(c2.getString(4));
                image.setMediaId(c2.getLong(5));
                image.setMedia(getImageMedia(image.getMediaId()));
                blockImages.add(image);
            } while (c2.moveToNext());
        }
        c2.close();

        return blockImages;
    }

    /**
     * Returns null when the block has no image for this layout element.
     */
    private BlockImage getBlockImage(int layoutID, int blockID) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + BLOCK_IMAGE_TABLE + " WHERE LAYOUT_ID = " + layoutID + " AND block_id = " + blockID,
                null);
        if (c1.moveToFirst()) {
            c1.moveToFirst();
            BlockImage image = new BlockImage();
            image.setLayoutId(c1.getInt(0));
            image.setBlockId(c1.getInt(1));
            image.setHidden(c1.getInt(2));
            image.setAspectRatio(c1.getDouble(3));
            image.setImageName(c1.getString(4));
            image.setMediaId(c1.getLong(5));
            image.setMedia(getImageMedia(image.getMediaId()));
            c1.close();
            return image;
        } else {
            c1.close();
            return null;
        }
    }

    private ArrayList<BlockTextArea> getTextAreas(int blockID) {
        ArrayList<BlockTextArea> list = new ArrayList<BlockTextArea>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + TEXT_AREA_TABLE + " WHERE " + "BLOCK_ID = " + blockID, null);

        if (c1.moveToFirst()) {
            do {
                BlockTextArea textArea = new BlockTextArea();
                textArea.setLayoutId(c1.getInt(0));
                textArea.setBlockId(c1.getInt(1));
                textArea.setText(c1.getString(2));
                textArea.setHidden(c1.getInt(3));
                list.add(textArea);
            } while (c1.moveToNext());
        }
        c1.close();

        return list;
    }

    /**
     * Returns null when the block has no text area for this layout element.
     */
    private BlockTextArea getTextArea(int layoutID, int blockID) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + TEXT_AREA_TABLE + " WHERE LAYOUT_ID = " + layoutID + " AND BLOCK_ID = " + blockID,
                null);
        if (c1.moveToFirst()) {
            c1.moveToFirst();

            BlockTextArea textArea = new BlockTextArea();
            textArea.setLayoutId(c1.getInt(0));
            textArea.setBlockId(c1.getInt(1));
            textArea.setText(c1.getString(2));
            textArea.setHidden(c1.getInt(3));
            c1.close();
            return textArea;
        } else {
            c1.close();
            return null;
        }
    }

    /**
     * Returns every status in table order, with the flags stored as 0 or 1.
     */
    public List<ChannelStatusType> getChannelStatuses() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + CHANNEL_STATUS_TABLE, null);

        List<ChannelStatusType> statuses = new ArrayList<ChannelStatusType>();

        if (c1.moveToFirst()) {
            do {
                ChannelStatusType channelStatus = new ChannelStatusType();
                channelStatus.setId(c1.getInt(0));
                channelStatus.setName(c1.getString(1));
                channelStatus.setDefaultStatus(c1.getInt(2) > 0);
                channelStatus.setTextColor(c1.getLong(3));
                channelStatus.setBackgroundColor(c1.getLong(4));
                channelStatus.setHidden(c1.getInt(5) > 0);
                statuses.add(channelStatus);
            } while (c1.moveToNext());
        }
        c1.close();
        return statuses;
    }

    /**
     * Reads only index 0, the layout_id, of each manager row.
     */
    public ArrayList<Integer> getLayoutManagerIds() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor c1 = sqLiteDatabase.rawQuery("SELECT * FROM " + LAYOUT_MANAGER_TABLE, null);

        ArrayList<Integer> layoutIds = new ArrayList<Integer>();

        if (c1.moveToFirst()) {
            do {
                layoutIds.add(c1.getInt(0));
            } while (c1.moveToNext());
        }
        c1.close();

        return layoutIds;
    }

    /**
     * Empties every table in one transaction; if any delete throws, endTransaction rolls back the
     * deletes before it. The delete triggers also fire as channels, pages and blocks are removed,
     * deleting rows that later statements would clear anyway.
     */
    public void deleteAllData() {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        try {
            sqLiteDatabase.beginTransaction();

            sqLiteDatabase.delete(HELP_PAGE_TABLE, null, null);
            sqLiteDatabase.delete(ABOUT_PAGE_TABLE, null, null);
            sqLiteDatabase.delete(GROUP_TABLE, null, null);
            sqLiteDatabase.delete(GROUP_LINK_TABLE, null, null);
            sqLiteDatabase.delete(CHANNEL_TABLE, null, null);
            sqLiteDatabase.delete(CHANNEL_STATUS_TABLE, null, null);
            sqLiteDatabase.delete(PAGE_TABLE, null, null);
            sqLiteDatabase.delete(STATUS_TABLE, null, null);
            sqLiteDatabase.delete(BLOCK_TABLE, null, null);
            sqLiteDatabase.delete(BLOCK_IMAGE_TABLE, null, null);
            sqLiteDatabase.delete(LABEL_TABLE, null, null);
            sqLiteDatabase.delete(TEXT_AREA_TABLE, null, null);
            sqLiteDatabase.delete(LAYOUT_MANAGER_TABLE, null, null);
            sqLiteDatabase.delete(LAYOUT_IMAGE_TABLE, null, null);
            sqLiteDatabase.delete(LAYOUT_LABEL_TABLE, null, null);
            sqLiteDatabase.delete(LAYOUT_SPACER_TABLE, null, null);
            sqLiteDatabase.delete(LAYOUT_TEXT_AREA_TABLE, null, null);
            sqLiteDatabase.delete(LAYOUT_CHILD_TABLE, null, null);
            sqLiteDatabase.delete(BLOCK_HEIGHT_TABLE, null, null);
            sqLiteDatabase.delete(PROFILE_GROUP_TABLE, null, null);
            sqLiteDatabase.delete(PROFILE_LABEL_TABLE, null, null);
            sqLiteDatabase.delete(PROFILE_LIST_TABLE, null, null);
            sqLiteDatabase.delete(PROFILE_LIST_ITEM_TABLE, null, null);
            sqLiteDatabase.delete(PROFILE_VALUES_TABLE, null, null);
            sqLiteDatabase.delete(PROFILE_FIELD_TABLE, null, null);
            sqLiteDatabase.delete(PROFILE_CUSTOM_LABEL_TABLE, null, null);
            sqLiteDatabase.delete(BLOCKS_REMAINING_TABLE, null, null);
            sqLiteDatabase.delete(NOTIFICATIONS_TABLE, null, null);
            sqLiteDatabase.delete(IMAGE_MEDIA_TABLE, null, null);

            sqLiteDatabase.setTransactionSuccessful();
        }finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Removes the cached heights for every orientation of the block so they are measured again.
     */
    private void deleteBlockHeights(int blockId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(BLOCK_HEIGHT_TABLE, "block_id = " + blockId, null);
    }
}

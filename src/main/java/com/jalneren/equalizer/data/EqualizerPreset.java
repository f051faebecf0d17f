/*
 * Stores, loads and edits equalizer presets kept in two SQLite tables: one row per preset, and one
 * row per band keyed by preset id and position. Static methods open a database through
 * DatabaseHelper, read preset rows, then query each preset's band rows ordered by position to fill
 * inner EqualizerPresetBand objects. Instance methods write changes back by the preset's id, and
 * UpdateBands and UpdateName also update the object's own fields. Every method that touches the
 * database opens a writable connection and closes it before returning. Stock presets (custom 0)
 * show a localized name from string resources, while custom presets show their stored name.
 */
package com.jalneren.equalizer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalneren.equalizer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Class for the EqualizerPreset objects
 */
public class EqualizerPreset {

    private static final String EQPRESET_TABLE = "eqpreset";
    private static final String EQPRESET_COLUMN_ID = "_id";
    private static final String EQPRESET_COLUMN_NAME = "name";
    private static final String EQPRESET_COLUMN_CUSTOM = "custom";
    private static final String EQPRESET_COLUMN_GENRE = "genre";
    /**
     * The order of these columns must match the index constants below, because both loaders read
     * cursor columns by those fixed indices rather than by name.
     */
    private static final String[] EQPRESET_PROJECTION =
            {
                    EQPRESET_COLUMN_ID,
                    EQPRESET_COLUMN_NAME,
                    EQPRESET_COLUMN_CUSTOM,
                    EQPRESET_COLUMN_GENRE
            };
    private static final int EQPRESET_COLUMN_INDEX_ID = 0;
    private static final int EQPRESET_COLUMN_INDEX_NAME = 1;
    private static final int EQPRESET_COLUMN_INDEX_CUSTOM = 2;
    private static final int EQPRESET_COLUMN_INDEX_GENRE = 3;

    private static final String EQPRESETBAND_TABLE = "eqpresetband";
    private static final String EQPRESETBAND_COLUMN_ID = "_id";
    private static final String EQPRESETBAND_COLUMN_EQPRESET_ID = "eqpreset_id";
    private static final String EQPRESETBAND_COLUMN_POSITION = "position";
    private static final String EQPRESETBAND_COLUMN_GAIN = "gain";
    private static final String[] EQPRESETBAND_PROJECTION =
            {
                    EQPRESETBAND_COLUMN_ID,
                    EQPRESETBAND_COLUMN_EQPRESET_ID,
                    EQPRESETBAND_COLUMN_POSITION,
                    EQPRESETBAND_COLUMN_GAIN
            };
    private static final int EQPRESETBAND_COLUMN_INDEX_ID = 0;
    private static final int EQPRESETBAND_COLUMN_INDEX_EQPRESET_ID = 1;
    private static final int EQPRESETBAND_COLUMN_INDEX_POSITION = 2;
    private static final int EQPRESETBAND_COLUMN_INDEX_GAIN = 3;

    /**
     * Used to resolve string resources in getName and to build the DatabaseHelper on demand.
     */
    private Context context;
    private int id;
    private String name;
    /**
     * Zero marks a stock preset and any other value a custom one; rows added by AddPreset take the
     * column default of 1 from the schema.
     */
    private int custom;
    private String genre;
    private List<EqualizerPresetBand> bands;
    private DatabaseHelper _dbHelper;

    /**
     * Ids -1 and -2 and all custom presets get the custom icon. Stock presets are matched by their
     * stored, untranslated name, so "heavymetal" maps to the heavy metal drawable, and any
     * unmatched name falls back to the flat icon.
     */
    public int getIconResID() {
        if ((id == -1) || (id == -2) || isCustom()) {
            return R.drawable.genre_custom;
        }
        if (name.equals("normal")) {
            return R.drawable.genre_normal;
        }
        if (name.equals("classical")) {
            return R.drawable.genre_classical;
        }
        if (name.equals("dance")) {
            return R.drawable.genre_dance;
        }
        if (name.equals("flat")) {
            return R.drawable.genre_flat;
        }
        if (name.equals("folk")) {
            return R.drawable.genre_folk;
        }
        if (name.equals("heavymetal")) {
            return R.drawable.genre_heavy_metal;
        }
        if (name.equals("hiphop")) {
            return R.drawable.genre_hip_hop;
        }
        if (name.equals("jazz")) {
            return R.drawable.genre_jazz;
        }
        if (name.equals("pop")) {
            return R.drawable.genre_pop;
        }
        if (name.equals("rock")) {
            return R.drawable.genre_rock;
        }
        if (name.equals("latin")) {
            return R.drawable.genre_latin;
        }
        return R.drawable.genre_flat;
    }

    public int getId() {
        return id;
    }

    /**
     * For a stock preset the stored name is turned into a resource name, so "rock" becomes
     * "eqpreset_rock", which is resolved in the app's package. getIdentifier returns 0 when no
     * such string exists, so every stock name needs a matching resource.
     */
    public String getName() {
        String resx_name;
        if (isCustom()) {
            resx_name = name;
        } else {
            resx_name = String.format("eqpreset_%s", name);
            int resx_id = context.getResources().getIdentifier(resx_name, "string", context.getPackageName());
            resx_name = context.getString(resx_id);
        }
        return resx_name;
    }

    public boolean isCustom() {
        return custom != 0;
    }

    public String getGenre() {
        return genre;
    }

    /**
     * Objects are built only by the static loaders, which fill the fields straight from cursor
     * rows.
     */
    private EqualizerPreset(Context context) {
        this.context = context;
        bands = new ArrayList<EqualizerPresetBand>();
    }


    /**
     * Returns the live list held by this preset, so UpdateBands changes are visible through it.
     */
    public List<EqualizerPresetBand> getBands() {
        return this.bands;
    }

    /**
     * One helper is created on first use and reused for later updates and deletes on this preset.
     */
    private DatabaseHelper getDbHelper() {
        if (_dbHelper == null) {
            _dbHelper = new DatabaseHelper(context);
        }
        return _dbHelper;
    }

    /**
     * The index in newBands becomes the band position. Each position is looked up by preset id and
     * position, then updated if a row exists or inserted if not. With five stored bands and six
     * gains, positions 0 to 4 are updated and position 5 is inserted and appended. Stored
     * positions beyond the list size are left as they are.
     */
    public void UpdateBands(List<Integer> newBands) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        for (int i = 0;i < newBands.size();i++) {
            int gain = newBands.get(i);
            ContentValues values = new ContentValues();
            values.put(EQPRESETBAND_COLUMN_EQPRESET_ID, this.id);
            values.put(EQPRESETBAND_COLUMN_POSITION, i);
            values.put(EQPRESETBAND_COLUMN_GAIN, gain);
            Cursor cr = db.query(
                    EQPRESETBAND_TABLE,
                    new String[]{EQPRESETBAND_COLUMN_ID},
                    EQPRESETBAND_COLUMN_EQPRESET_ID + "=? AND " + EQPRESETBAND_COLUMN_POSITION + "=?",
                    new String[]{String.valueOf(this.id), String.valueOf(i)},
                    null,
                    null,
                    null
            );
            // Only the first matching row is updated when several rows share this preset id and
            // position.
            if (cr.moveToFirst()) {
                int presetband_id = cr.getInt(0);
                cr.close();
                db.update(
                        EQPRESETBAND_TABLE,
                        values,
                        EQPRESETBAND_COLUMN_ID + "=?",
                        new String[]{String.valueOf(presetband_id)}
                );
                // In-memory bands are matched by position, not by list index, so their order in
                // the list does not matter here.
                for (EqualizerPresetBand band : bands) {
                    if (i == band.position) {
                        band.gain = gain;
                    }
                }
            } else {
                cr.close();
                // insert returns the new row id, or -1 on error, and the value is narrowed to int
                // for the band object.
                long bandId = db.insert(
                        EQPRESETBAND_TABLE,
                        null,
                        values
                );
                EqualizerPresetBand band = new EqualizerPresetBand();
                band.id = (int) bandId;
                band.eqpreset_id = this.id;
                band.position = i;
                band.gain = gain;
                bands.add(band);
            }
        }
        db.close();
    }

    /**
     * Name and genre are always written together, so passing null for either stores NULL. For a
     * stock preset the new name also drives getName's resource lookup, so renaming "rock" to "x"
     * makes it look up "eqpreset_x".
     */
    public void UpdateName(String name, String genre) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(EQPRESET_COLUMN_NAME, name);
        values.put(EQPRESET_COLUMN_GENRE, genre);
        db.update(
                EQPRESET_TABLE,
                values,
                EQPRESET_COLUMN_ID + "=?",
                new String[]{
                        String.valueOf(this.id)
                }
        );
        this.name = name;
        this.genre = genre;
        db.close();
    }

    /**
     * Removes the eqpreset row with this id; the object itself keeps its fields and bands
     * afterwards.
     */
    public void Delete() {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        db.delete(
                EQPRESET_TABLE,
                EQPRESET_COLUMN_ID + "=?",
                new String[]{
                        String.valueOf(this.id)
                }
        );
        db.close();
    }

    public static void DeleteAllCustomPresets(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Every row whose custom value is not zero matches, so stock rows with custom 0 stay.
        db.delete(EQPRESET_TABLE, EQPRESET_COLUMN_CUSTOM + "<>0", null);
        db.close();
    }

    /**
     * Returns the new preset's id. The band at list index i is stored at position i.
     */
    public static int AddPreset(Context context, String name, List<Integer> bands, String genre) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // EqualizerPreset
        ContentValues values = new ContentValues();
        values.put(EQPRESET_COLUMN_NAME, name);
        values.put(EQPRESET_COLUMN_GENRE, genre);
        // custom is not set here, so the schema default makes the row a custom preset.
        db.insert(EQPRESET_TABLE, null, values);
        // last_insert_rowid is read on the same connection straight after the preset insert;
        // reading it after the band inserts would return a band row id instead.
        int preset_id = DatabaseHelper.LastInsertID(db);

        // EqualizerPresetBands
        for (int i = 0; i < bands.size(); i++) {
            ContentValues values1 = new ContentValues();
            values1.put(EQPRESETBAND_COLUMN_EQPRESET_ID, preset_id);
            values1.put(EQPRESETBAND_COLUMN_POSITION, i);
            values1.put(EQPRESETBAND_COLUMN_GAIN, bands.get(i));
            db.insert(EQPRESETBAND_TABLE, null, values1);
        }
        db.close();
        return preset_id;
    }

    /**
     * Returns null when no preset row has this id.
     */
    public static EqualizerPreset getEqualizerPresetById(Context context, int id) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cur = db.query(
                EQPRESET_TABLE,
                EQPRESET_PROJECTION,
                EQPRESET_COLUMN_ID + "=?",
                new String[]{
                        String.valueOf(id)
                },
                null,
                null,
                null
        );
        EqualizerPreset preset = loadObjectFromCursor(context, db, cur);
        db.close();
        return preset;
    }

    /**
     * Matches the stored name, not the localized display name from getName; when several rows
     * share the name, the first row the cursor returns is used.
     */
    public static EqualizerPreset getEqualizerPresetByName(Context context, String name) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cur = db.query(
                EQPRESET_TABLE,
                EQPRESET_PROJECTION,
                EQPRESET_COLUMN_NAME + "=?",
                new String[]{
                        name
                },
                null,
                null,
                null
        );
        EqualizerPreset preset = loadObjectFromCursor(context, db, cur);
        db.close();
        return preset;
    }

    /**
     * Takes ownership of the given cursor and closes it. If a preset row is found, the variable is
     * reused for the band query ordered by position, and the final close covers either the band
     * cursor or the empty preset cursor.
     */
    private static EqualizerPreset loadObjectFromCursor(Context context, SQLiteDatabase db, Cursor cur) {
        EqualizerPreset preset = null;
        if (cur.moveToFirst()) {
            preset = new EqualizerPreset(context);
            preset.id = cur.getInt(EQPRESET_COLUMN_INDEX_ID);
            preset.name = cur.getString(EQPRESET_COLUMN_INDEX_NAME);
            preset.custom = cur.getInt(EQPRESET_COLUMN_INDEX_CUSTOM);
            preset.genre = cur.getString(EQPRESET_COLUMN_INDEX_GENRE);
            cur.close();
            cur = db.query(
                    EQPRESETBAND_TABLE,
                    EQPRESETBAND_PROJECTION,
                    EQPRESETBAND_COLUMN_EQPRESET_ID + "=?",
                    new String[]{
                            String.valueOf(preset.id)
                    },
                    null,
                    null,
                    EQPRESETBAND_COLUMN_POSITION
            );
            while (cur.moveToNext()) {
                EqualizerPresetBand band = preset.new EqualizerPresetBand();
                band.id = cur.getInt(EQPRESETBAND_COLUMN_INDEX_ID);
                band.eqpreset_id = cur.getInt(EQPRESETBAND_COLUMN_INDEX_EQPRESET_ID);
                band.position = cur.getInt(EQPRESETBAND_COLUMN_INDEX_POSITION);
                band.gain = cur.getInt(EQPRESETBAND_COLUMN_INDEX_GAIN);
                preset.bands.add(band);
            }
        }
        cur.close();
        return preset;
    }

    private static List<EqualizerPreset> getEqualizerPresets(Context context, boolean includeCustom) {
        return getEqualizerPresets(context, includeCustom, false);
    }

    /**
     * includeAll overrides includeCustom: with it the selection stays empty and every preset row
     * is returned; otherwise includeCustom picks custom not zero, or custom equal to zero for
     * stock presets only.
     */
    private static List<EqualizerPreset> getEqualizerPresets(Context context, boolean includeCustom, boolean includeAll) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        List<EqualizerPreset> presets = new ArrayList<EqualizerPreset>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cur;
        String sCustom = "";
        if (!includeAll) {
            if (includeCustom) {
                sCustom = EQPRESET_COLUMN_CUSTOM + "<>0";
            } else {
                sCustom = EQPRESET_COLUMN_CUSTOM + "=0";
            }
        }
        cur = db.query(
                EQPRESET_TABLE,
                EQPRESET_PROJECTION,
                sCustom,
                null,
                null,
                null,
                null
        );
        // All preset rows are read and their cursor closed before the band queries run, so only
        // one cursor is open at a time.
        while (cur.moveToNext()) {
            EqualizerPreset preset = new EqualizerPreset(context);
            preset.id = cur.getInt(EQPRESET_COLUMN_INDEX_ID);
            preset.name = cur.getString(EQPRESET_COLUMN_INDEX_NAME);
            preset.custom = cur.getInt(EQPRESET_COLUMN_INDEX_CUSTOM);
            preset.genre = cur.getString(EQPRESET_COLUMN_INDEX_GENRE);
            presets.add(preset);
        }
        cur.close();
        // One band query is run per preset, sorted by position, so each preset's bands list is in
        // position order.
        for (EqualizerPreset preset : presets) {
            cur = db.query(
                    EQPRESETBAND_TABLE,
                    EQPRESETBAND_PROJECTION,
                    EQPRESETBAND_COLUMN_EQPRESET_ID + "=?",
                    new String[]{
                            String.valueOf(preset.id)
                    },
                    null,
                    null,
                    EQPRESETBAND_COLUMN_POSITION
            );
            while (cur.moveToNext()) {
                EqualizerPresetBand band = Objects.requireNonNull(preset).new EqualizerPresetBand();
                band.id = cur.getInt(EQPRESETBAND_COLUMN_INDEX_ID);
                band.eqpreset_id = cur.getInt(EQPRESETBAND_COLUMN_INDEX_EQPRESET_ID);
                band.position = cur.getInt(EQPRESETBAND_COLUMN_INDEX_POSITION);
                band.gain = cur.getInt(EQPRESETBAND_COLUMN_INDEX_GAIN);
                preset.bands.add(band);
            }
            cur.close();
        }
        db.close();
        return presets;
    }

    /**
     * Returns stock and custom presets together.
     */
    public static List<EqualizerPreset> getAllEqualizerPresets(Context context) {
        return getEqualizerPresets(context, false, true);
    }

    /**
     * Returns only presets whose custom value is zero.
     */
    public static List<EqualizerPreset> getStockEqualizerPresets(Context context) {
        return getEqualizerPresets(context, false);
    }

    /**
     * Returns only presets whose custom value is not zero.
     */
    public static List<EqualizerPreset> getCustomEqualizerPresets(Context context) {
        return getEqualizerPresets(context, true);
    }

    /**
     * Non-static, so each band is created through its owning preset. Its private fields are
     * written directly by the outer class when loading or updating bands.
     */
    public class EqualizerPresetBand {
        private int id;
        private int eqpreset_id;
        private int position;
        private int gain;

        public int getId() {
            return id;
        }

        public int getEqualizerPresetId() {
            return this.eqpreset_id;
        }

        public int getPosition() {
            return this.position;
        }

        public int getGain() {
            return this.gain;
        }

        protected EqualizerPresetBand() {
        }
    }
}

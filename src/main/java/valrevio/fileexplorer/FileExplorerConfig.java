/*
 * Stores app settings as name/value strings in ConfigDB and offers typed getters and setters over
 * them. read and write are the shared path: read yields an empty string for a missing field, and
 * write updates the existing record or creates one. The ad-click time is kept with a fixed offset
 * added. The layout is stored as icon_style or list_style.
 */
package valrevio.fileexplorer;

import valrevio.fileexplorer.db.ConfigDB;
import valrevio.fileexplorer.db.ConfigDB.ConfigInfo;

public class FileExplorerConfig {
    FileExplorerConnectiveActivity mActivity = null;

    enum LayoutType
    {
        Icon, List
    }

    /**
     * Field names used as record keys in ConfigDB.
     */
    public static final String _FIELD_AD_PERIOD_ 	 = "period_ad";
    public static final String _FIELD_CURRENT_PATH_  = "current_path";
    public static final String _FIELD_AD_CLICKED_ 	 = "clicked_ad";
    public static final String _FIELD_RESUME_PATH_ 	 = "resume_path";

    public static final String _FIELD_SESSION_KEY_ 	    = "session_key";
    public static final String _FIELD_SESSION_SECRET_ 	= "session_secret";

    public static final String _FIELD_HOME_PATH_ 	 = "home_path";

    public static final String _FIELD_LAYOUT_STYLE_ 	 = "layout_style";


    ConfigDB mConfigDB = null;

    public FileExplorerConfig(FileExplorerConnectiveActivity activity) {
        mActivity = activity;
        mConfigDB = new ConfigDB(activity);
    }

    private String read(String field) {
        // A missing field gives "", so callers can compare or parse it without a null check for
        // absence.
        String result = "";
        ConfigInfo temp = mConfigDB.readByName(field);
        if (temp != null)
            result = temp.value;

        return result;
    }

    private boolean write(String field, String value) {
        // Looks the field up first so an existing record is changed in place instead of being
        // duplicated.
        ConfigInfo temp = mConfigDB.readByName(field);

        if (temp != null)	//already exist
        {
            temp.value = value;
        } else {
            temp = new ConfigInfo();
            // A new record's id is the current record count from getNum, turned into a string.
            temp.id = mConfigDB.getNum() + "";
            temp.name = field;
            temp.value = value;
        }


        return mConfigDB.writeByName(field, temp);
    }

    public long readADPeriod() {
        long result;
        String value = read(_FIELD_AD_PERIOD_);

        // An empty or missing value means 0; a non-numeric value makes Long.valueOf throw.
        if (value == null || value.length() < 1)
            result = 0;
        else
            result = Long.valueOf(value);

        return result;
    }

    public boolean writeADPeriod(long period) {
        return write(_FIELD_AD_PERIOD_, period + "");
    }

    /////////////////////////////////////////////////////////////////////////////////
    //
    //	Home Path
    //
    /////////////////////////////////////////////////////////////////////////////////
    public String readFactoryHome() {
        String root = "";

        return root;
    }

    public boolean writeFactoryHome(String path) {
        return false;
    }

    public String readLastPath() {
        String result = readFactoryHome();

        return result;
    }

    public boolean writeCurrentPath(String path) {
        ConfigInfo newConfig;
        boolean result = false;

        newConfig = new ConfigInfo();
        newConfig.name = _FIELD_CURRENT_PATH_;
        newConfig.value = path;

        if (newConfig != null) {
            // Tries to insert a new record and falls back to updating it when the insert reports
            // false.
            if (mConfigDB.newConfig(newConfig) == false) {
                mConfigDB.update(newConfig);
            }
        } else {
            newConfig.value = path;
            mConfigDB.update(newConfig);
        }

        return result;
    }

    /**
     * Adds a fixed offset that unpackMagicNumber subtracts, so unpacking a packed value gives the
     * original back.
     */
    public long packMagicNumber(long source) {
        long result = source + 19751228;

        return result;
    }

    public long unpackMagicNumber(long magic) {
        long result = 0;

        result = magic - (long) 19751228;

        return result;
    }

    public boolean updateADPeriodStamp() {
        long periodMagic;

        periodMagic = System.currentTimeMillis();
        // Stores the current time in milliseconds with the offset added.
        periodMagic = packMagicNumber(periodMagic);

        return write(_FIELD_AD_CLICKED_, periodMagic + "");
    }

    public boolean checkADPeriodOvertime() {
        boolean result = true; //need to click ad

        String timeStamp = read(_FIELD_AD_CLICKED_);
        long lCurrentMagic;
        long lPeriod;
        long lPeriodMin = (long) 0;
        // 1000*60*30 = 1,800,000 milliseconds, which is 30 minutes.
        long lPeriodMax = (long) 1000 * (long) 60 * (long) 30;

        // The current time is packed with the same offset as the stored stamp, so the difference
        // is plain elapsed milliseconds.
        lCurrentMagic = packMagicNumber(System.currentTimeMillis());

        if (timeStamp == null || timeStamp.length() < 1) {
            // No stamp counts as 0, which makes the elapsed value very large and the result true.
            timeStamp = "0";
        }

        long lStampBegin = Long.valueOf(timeStamp);
        lPeriod = lCurrentMagic - lStampBegin;

        // Only a stamp between zero and 30 minutes old returns false: 10 minutes ago gives 600,000
        // and false, while 40 minutes ago or a future stamp (elapsed ≤ 0) gives true.
        if (lPeriod > lPeriodMin && lPeriod < lPeriodMax)
            result = false;

        return result;
    }

    /////////////////////////////////////////////////////////////////////////////////
    //
    //	Resume Path
    //
    /////////////////////////////////////////////////////////////////////////////////
    public boolean updateResumePath(String path) {
        return write(_FIELD_RESUME_PATH_, path);
    }

    public String readResumePath() {
        String result;

        result = read(_FIELD_RESUME_PATH_);

        return result;
    }


    public boolean updateSessionKey(String key) {
        return write(_FIELD_SESSION_KEY_, key);
    }

    public String readSessionKey() {
        String result = read(_FIELD_SESSION_KEY_);

        return result;
    }

    public boolean updateSessionSecret(String secret) {
        return write(_FIELD_SESSION_SECRET_, secret);
    }

    public String readSessionSecret() {
        String result = read(_FIELD_SESSION_SECRET_);

        return result;
    }

    public boolean updateHome(String path) {
        return write(_FIELD_HOME_PATH_, path);
    }

    public String readHome() {
        String result;

        result = read(_FIELD_HOME_PATH_);
        return result;
    }

    public LayoutType readLayout() {
        // Missing or unknown values fall back to Icon.
        LayoutType result = LayoutType.Icon; // default Icon

        String szStyle = read(_FIELD_LAYOUT_STYLE_);

        if (szStyle.equalsIgnoreCase("icon_style")) {
            result = LayoutType.Icon;
        } else if (szStyle.equalsIgnoreCase("list_style")) {
            result = LayoutType.List;
        }

        return result;
    }

    public boolean updateLayoutStyle(LayoutType layout) {
        // A null layout writes an empty string, which readLayout reads back as Icon.
        String value = "";

        if (layout == LayoutType.Icon) {
            value = "icon_style";
        } else if (layout == LayoutType.List) {
            value = "list_style";
        }

        return write(_FIELD_LAYOUT_STYLE_, value);
    }
}

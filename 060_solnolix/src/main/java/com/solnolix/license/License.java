package com.solnolix.license;

import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Represents a customer license.
 */
public final class License implements Serializable {
    /**
     * License version.
     */
    private static final String CURRENT_VERSION = "4.0";

    public static final String OWNER = "owner";

    public static final String NAME = "licname";

    public static final String PROPERTIES = "properties";

    public static final String EXPIRE = "expire";

    public static final String DAYS_TO_EXPIRE = "days";

    public static final String UPGRADE_UNTIL = "upgrade";

    public static final String SIGNATURE = "signature";

    public static final String VERSION = "version";

    public static final String ROWS = "rows";

    /**
     * The license can be used only with the app whose title or name matches
     * the value of this property.
     */
    public static final String CAN_USE_WITH = "can.use.with";

    /**
     * The license is valid only when the value of this property matches the
     * deployment type of the app.
     */
    public static final String VALID_FOR_MODE = "valid.for";

    public static final String SERVER_LICENSE = "server.license";

    /**
     * Customer license type.
     */
    public static final String TYPE = "lictype";

    /**
     * Customer license rank.
     */
    public static final String TYPE_RANK = "rank";

    /**
     * Checks if specified version is the current version.
     *
     * @param version license version to test.
     * @return <b>true</b> if specified the same as the
     * current version.
     */
    public static boolean correctVersion(final String version) {
        return CURRENT_VERSION.equals(version);
    }

    public static Set<String> INFO_PROPS = new HashSet<String>();

    static {
        INFO_PROPS.add(License.NAME);
        INFO_PROPS.add(License.ROWS);
        INFO_PROPS.add(License.CAN_USE_WITH);
        INFO_PROPS.add(License.VALID_FOR_MODE);
        INFO_PROPS.add(License.TYPE);
        INFO_PROPS.add(License.TYPE_RANK);
        INFO_PROPS.add(License.VERSION);
    }

    public static Set<String> SERVICE_PROPS = new HashSet<String>();

    static {
        SERVICE_PROPS.add(License.SIGNATURE);
        SERVICE_PROPS.add(License.OWNER);
        SERVICE_PROPS.add(License.EXPIRE);
        SERVICE_PROPS.add(License.DAYS_TO_EXPIRE);
        SERVICE_PROPS.add(License.UPGRADE_UNTIL);
    }

    /**
     * Unique id. If not provided, random UUID will be generated.
     */
    private String _uniqueId;

    /**
     * Customer.
     */
    private String _owner;

    /**
     * Expiration date. The license expires when the current date reaches the expiration date.
     */
    private Date _expire;

    /**
     * Number of days before the license expires.
     */
    private int _daysToExpire;

    /**
     * Upgrade until this date. The upgrade is possible only before the upgradeUntil date.
     */
    private Date _upgradeUntil;

    private Properties _properties;

    /**
     * Creates a new instance of this class.
     *
     * @param owner        customer.
     * @param expire       expire. The license expires when the current date
     *                     reaches expire.
     * @param daysToExpire number of days to expire.
     * @param uniqueId     unique Id. If not specified, random UUID will be generated.
     * @param upgradeUntil upgrade until this date. The upgrade is possible only before the upgradeUntil date.
     * @param properties   extra properties.
     */
    public License(final String owner,
                   final Date expire,
                   final int daysToExpire,
                   final String uniqueId,
                   final Date upgradeUntil,
                   final Properties properties) {
        if (!Utils.isNothing(uniqueId))
            _uniqueId = uniqueId;
        else
            _uniqueId = Utils.getUUID();

        _owner = owner;

        _expire = expire;

        _daysToExpire = daysToExpire;

        _upgradeUntil = upgradeUntil;

        if (properties != null)
            _properties = properties;
        else
            _properties = new Properties();
    }

    /**
     * Creates a new instance of this class.
     *
     * @param owner        customer.
     * @param expire       expire. The license expires when the current date
     *                     reaches expire.
     * @param daysToExpire number of days to expire.
     * @param uniqueId     unique Id. If not specified, random UUID will be generated.
     * @param upgradeUntil upgrade until this date. The upgrade is possible only before the upgradeUntil date.
     * @param properties   extra property list in a form: prop=value\nprop=value.
     */
    public License(final String owner,
                   final Date expire,
                   final int daysToExpire,
                   final String uniqueId,
                   final Date upgradeUntil,
                   final String properties) {
        this(owner, expire, daysToExpire, uniqueId, upgradeUntil, Utils.getProperties(properties));
    }

    public boolean belongsTo() {
        String canUseWith = getProperties().getProperty(CAN_USE_WITH);

        if (Utils.isNothing(canUseWith))
            return true;

        return SystemConfig.instance().getTitle("").trim().equalsIgnoreCase(canUseWith.trim()) ||
                SystemConfig.instance().getAppName().trim().equalsIgnoreCase(canUseWith.trim());
    }

    public final License copy() {
        return new License(_owner, _expire, _daysToExpire, _uniqueId, _upgradeUntil, _properties);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof License))
            return false;

        return ((License) obj)._uniqueId.equals(_uniqueId);
    }

    /**
     * Returns days to expire.
     *
     * @return days to expire.
     */
    public final int getDaysToExpire() {
        return _daysToExpire;
    }

    /**
     * Returns the expiration date, counted from the date of the first use.
     *
     * @return expire date.
     */
    private final Date getExpDate() {
        String name = getProperties().getProperty(License.NAME);

        name = Utils.isNothing(name) ? _uniqueId : name;

        String firstUse = AppStats.instance().getFirstUseDate(name);

        LicenseManager.setFirstStartEver(AppStats.instance().isFirstStartEver());

        if (Utils.isNothing(firstUse))
            return new Date();

        Date date = Utils.str2Date(
                firstUse,
                null,
                Resource.DEF_DATE_FORMAT.getValue());

        if (date == null)
            return new Date();

        return new Date(date.getTime() + (long) _daysToExpire * 24 * 60 * 60 * 1000);
    }

    /**
     * Returns _expire if it is set.
     * Returns null if _daysToExpire is less than 0.
     * Returns the current date if _daysToExpire = 0.
     * Returns expire date counted from the first use if _daysToExpire is greater than 0.
     *
     * @return expire date.
     */
    public final Date getExpirationDate() {
        if (_expire != null)
            return _expire;

        if (_daysToExpire < 0)
            return null;

        if (_daysToExpire == 0)
            return new Date();

        return getExpDate();
    }

    /**
     * Returns the expire date.
     *
     * @return expire date.
     */
    public final Date getExpire() {
        return _expire;
    }

    /**
     * Returns customer.
     *
     * @return customer.
     */
    public final String getOwner() {
        return _owner;
    }

    /**
     * Returns the properties of the receiver.
     *
     * @return the properties of the receiver.
     */
    public final Properties getProperties() {
        return _properties;
    }

    public final Integer getRank() {
        String rank = _properties.getProperty(TYPE_RANK);

        if (Utils.isNothing(rank))
            return 0;

        return Utils.str2Int(rank, 0);
    }

    public final String getType() {
        return Utils.makeString(_properties.getProperty(TYPE));
    }

    public final Date getUpgradeUntilDate() {
        return _upgradeUntil;
    }

    public final boolean hasExpired() {
        boolean ret = false;

        if (_expire == null) {
            if (_daysToExpire < 0)
                ret = false;
            else {
                if (_daysToExpire == 0)
                    return true;
                ret = Utils.compareDate(new Date(), getExpDate()) >= 0;
            }
        } else
            ret = Utils.compareDate(new Date(), _expire) >= 0;

        if (ret)
            return true;

        return !belongsTo() || !validForMode();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + _uniqueId.hashCode();
        return result;
    }

    public final boolean isEligibleForUpgrade() {
        if (hasExpired())
            return false;

        if (_upgradeUntil == null)
            return true;

        Date current = Utils.setTimeToMidnight(new Date());

        return Utils.compareDate(current, Utils.setTimeToMidnight(_upgradeUntil)) < 0;
    }

    public boolean neverExpires() {
        return (_daysToExpire < 0) && (_expire == null);
    }

    public boolean validForMode() {
        String validFor = getProperties().getProperty(VALID_FOR_MODE);

        if (Utils.isNothing(validFor))
            return true;

        return validFor.equals(SystemConfig.instance().getDeploymentType());
    }
}

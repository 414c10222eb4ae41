package com.solnolix.license;

import com.solnolix.util.Utils;
import com.solnolix.util.encryption.SymmetricEncryptor;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The purpose of this class is to provide an API to manage license.
 * It was implemented as a singleton, so there must be only one instance
 * of this class per program.
 */
@SuppressWarnings({"JavaDoc", "unused"})
public final class LicenseManager {
    private static final String THIS_MODE_NOT_SUPPORTED = "this";
    private static final String EXPIRED_MODE_NOT_SUPPORTED = "expired ";
    private static final String MODE_NOT_SUPPORTED = "Web and client-server modes are not supported in %1 edition.";
    private static final String MAGIC_STRING = "{3Des}mLcywKv/dQAu5DGmzOiYDsZD5mErpND5";

    /**
     * volatile makes sure that operation with memory barrier precedes read and
     * following write
     */
    private static volatile LicenseManager _instance;

    /**
     * It was implemented as a singleton, so there must be only one instance
     * of this class per program.
     *
     * @return instance of LicenseManager
     */
    public static LicenseManager instance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each creating one. It relies on
        // _instance being volatile.
        if (_instance == null) {
            synchronized (LicenseManager.class) {
                if (_instance == null)
                    _instance = new LicenseManager();
            }
        }

        return _instance;
    }

    private static AtomicBoolean firstStartEver = new AtomicBoolean(false);

    private Map<String, License> _licenses;

    /**
     * It is private, since the class is singleton
     * Licenses are loaded by this constructor.
     */
    private LicenseManager() {
        init();
    }

    /**
     * Loads the licenses through a LicenseConsumer.
     */
    private void init() {
        LicenseConsumer licenseConsumer = new LicenseConsumer();
        _licenses = licenseConsumer.getLicenses();
    }

    // Returns null when an unexpired "server.license" is held. Otherwise it returns a message
    // naming the master edition, or "this" when there is no master license.
    public String checkRunningMode() {
        if (!hasLicense("server.license")) {
            final License master = getMasterLicense();
            String edition = "";
            if (master != null) {
                edition = master.getType();
                if (master.getExpirationDate() != null) {
                    final Date expDate = master.getExpirationDate();
                    final int comp = Utils.compareDate(new Date(), expDate);
                    // A non-negative comparison of today against the expiry date marks the edition
                    // expired, giving "expired <type>".
                    if (comp >= 0)
                        edition = EXPIRED_MODE_NOT_SUPPORTED + edition;
                }
            }

            // Covers both a missing master license and one with an empty type.
            if (Utils.isNothing(edition))
                edition = THIS_MODE_NOT_SUPPORTED;

            return Utils.format(MODE_NOT_SUPPORTED, new String[]{edition});
        }

        return null;
    }

    /**
     * Returns a particular license by licenseProperty property.
     *
     * @return License
     */
    public final License getLicense(final String licenseProperty) {
        // a license keyed by the client certificate takes precedence
        License license;

        // A decryption failure is treated the same as having no certificate license.
        try {
            license = _licenses.get(SymmetricEncryptor.decryptPassword(
                    ClientCertificate.instance().getKey(), MAGIC_STRING));
        } catch (GeneralSecurityException ex) {
            // no - we don't have this one
            license = null;
        }

        // An expired certificate license is ignored, so the lookup falls back to the named
        // property.
        if (license != null && !license.hasExpired())
            return license;

        return _licenses.get(licenseProperty);
    }

    /**
     * Return a master license. Master license is a license with the highest
     * rank.
     *
     * @return License
     */
    public final License getMasterLicense() {
        // Callers must handle null when no licenses were loaded.
        if (_licenses == null || _licenses.isEmpty())
            return null;

        // Sorting a copy leaves the map unchanged. Null entries sort first and higher ranks last.
        // Because the sort is stable, among equal ranks the one that comes last in map order wins.
        List<License> list = new ArrayList<License>(_licenses.values());

        Collections.sort(list, new Comparator<License>() {
            public int compare(final License l1,
                               final License l2) {
                if (l1 == null && l2 == null)
                    return 0;
                else if (l1 == null && l2 != null)
                    return -1;
                else if (l1 != null && l2 == null)
                    return 1;

                return l1.getRank().compareTo(l2.getRank());
            }
        });

        return list.get(list.size() - 1);
    }

    /**
     * Checks if the program has a particular license by licenseProperty
     * property.
     *
     * @return true if the program has a particular license, otherwise false.
     */
    public final boolean hasLicense(final String licenseProperty) {
        License license = getLicense(licenseProperty);
        if (license == null)
            return false;

        // Missing and expired licenses both count as not held.
        return license.hasExpired() ? false : true;
    }

    public final boolean isEligibleForUpgrade() {
        final License license = getMasterLicense();

        return license != null && license.isEligibleForUpgrade();
    }

    public static boolean isFirstStartEver() {
        return firstStartEver.get();
    }

    public static void setFirstStartEver(final boolean value) {
        if (!firstStartEver.get()) {
            return;
        }
        if (value) {
            firstStartEver.set(true);
        }
    }
}

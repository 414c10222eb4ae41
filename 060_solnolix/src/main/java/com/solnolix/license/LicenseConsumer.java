package com.solnolix.license;

import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.FileUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.encryption.SymmetricEncryptor;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps list of customer licenses. Do not instantiate this class directly.
 */
public final class LicenseConsumer {
    protected LicenseConsumer() {
    }

    /**
     * Returns the licenses.
     *
     * @return the licenses.
     */
    public final Map<String, License> getLicenses() {
        Map<String, License> licenses = new HashMap<String, License>();

        try {
            List<String> files = ClassUtils.getFilesInPackage("com/solnolix/license/*.lic", License.class);

            if (files != null) {
                for (String file : files) {
                    readLicenseFromResource(file, licenses);
                }
            }
        } catch (Exception ex) {
            Logger.log(3, null, Resource.ERROR_READING_LICENSE.getValue(), ex);
        }

        File[] files = FileUtils.getFilesInFolder(SystemConfig.instance().getLicenseFolderName(), "*.lic");

        if (files != null) {
            for (File file : files) {
                readLicense(file, licenses);
            }
        }

        return licenses;
    }

    private Properties getProps(Properties licenseProperties) {
        Properties props = new Properties();

        if (licenseProperties != null) {
            for (Map.Entry<Object, Object> entry : licenseProperties.entrySet()) {

                if (License.INFO_PROPS.contains(entry.getKey()))
                    props.put(entry.getKey(), entry.getValue());
            }
        }

        return props;
    }

    /**
     * Reads the licenses from a file and adds them to the map.
     *
     * @param file     license file.
     * @param licenses the licenses found so far.
     */
    private final void readLicense(final File file, Map<String, License> licenses) {
        try {
            readLicenseFromStream(new FileInputStream(file), licenses);
        } catch (Throwable ex) {
            Logger.log(3, null, Resource.ERROR_READING_LICENSE.getValue(), ex);
        }

    }

    /**
     * Reads the licenses from a resource and adds them to the map.
     *
     * @param resource license resource.
     * @param licenses the licenses found so far.
     */
    private final void readLicenseFromResource(final String resource, Map<String, License> licenses) {
        try {
            readLicenseFromStream(LicenseConsumer.class.getClassLoader().getResourceAsStream(resource), licenses);
        } catch (Throwable ex) {
            Logger.log(3, null, Resource.ERROR_READING_LICENSE.getValue(), ex);
        }
    }

    /**
     * Reads the licenses from a stream and adds them to the map. The stream is closed.
     *
     * @param is       license stream.
     * @param licenses the licenses found so far.
     */
    private final void readLicenseFromStream(final InputStream is, Map<String, License> licenses) throws Throwable {
        try {
            LicenseProperties licenseProperties = new LicenseProperties();
            licenseProperties.load(SymmetricEncryptor.decrypt(is));

            String signature = licenseProperties.getProperty(License.SIGNATURE);

            /*
             * File must contain signature
             */
            if (!verifySignature(ClientCertificate.instance().getPublicKey(), licenseProperties.toString().getBytes(),
                    Utils.hex2Bytes(signature)))
                return;

            /*
             * File must contain version. Version must be the same as the
             * current version.
             */
            try {
                if (!Boolean.TRUE.equals(Utils.callStatic(License.class.getName(), "correctVersion",
                        new Object[]{licenseProperties.getProperty(License.VERSION)})))
                    return;
            } catch (Throwable ex) {
                return;
            }

            String owner = licenseProperties.getProperty(License.OWNER);
            String expire = licenseProperties.getProperty(License.EXPIRE);
            String days = licenseProperties.getProperty(License.DAYS_TO_EXPIRE);
            String upgradeUntil = licenseProperties.getProperty(License.UPGRADE_UNTIL);

            License license = new License(owner,
                    Utils.isNothing(expire) ? null : Utils.str2Date(expire, null, Resource.DEF_DATE_FORMAT.getValue()),
                    Utils.str2Int(days, -1),
                    null,
                    Utils.str2Date(upgradeUntil, null, Resource.DEF_DATE_FORMAT.getValue()),
                    getProps(licenseProperties));


            if (!license.validForMode() || !license.belongsTo())
                return;

            for (Object name : licenseProperties.keySet()) {
                String propName = name.toString();

                if (License.SERVICE_PROPS.contains(propName) ||
                        License.INFO_PROPS.contains(propName))
                    continue;

                License lic = licenses.get(propName);

                if (lic == null || lic.hasExpired() || (license.neverExpires() && license.belongsTo()))
                    licenses.put(propName, license);
            }
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception ex) {
                    Logger.log(3, null, Resource.ERROR_READING_LICENSE.getValue(), ex);
                }
        }
    }

    /**
     * Verifies the signature.
     *
     * @param key       public key.
     * @param buffer    buffer that was signed.
     * @param signature signature to check.
     * @return true if verified.
     */
    private final boolean verifySignature(final PublicKey key, final byte[] buffer, final byte[] signature) {
        try {
            Signature sig = Signature.getInstance(key.getAlgorithm());
            sig.initVerify(key);
            sig.update(buffer, 0, buffer.length);
            return sig.verify(signature);
        } catch (Throwable t) {
            return false;
        }
    }
}

/*
 * Holds the customer-support settings that remote config stores under the TFGCustomerSupport tag:
 * proxy connection values and knowledge-base storage values. mergeData folds a newer copy into
 * this one, skips null fields and records whether any knowledge-base value changed. A consumer
 * reads isKbConfigChanged and then calls clearChangedFlags, so the next merge starts again from
 * false.
 */
package com.eldatec.libs.support;

import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

public class SupportConfig implements RemoteConfigCustomDataType<SupportConfig> {
    public static final String REMOTE_CONFIG_TAG = "TFGCustomerSupport";
    private String kbAccessKey;
    private String kbBucket;
    /**
     * The flag stays set across merges. Only mergeData sets it, when a kb field takes a new value,
     * and only clearChangedFlags resets it. Changes to proxy fields never set it.
     */
    private boolean kbConfigChanged;
    private String kbRepo;
    private String kbSecretKey;
    private String proxyKey;
    private String proxyUrl;
    private String proxyUser;

    public void clearChangedFlags() {
        this.kbConfigChanged = false;
    }

    public String getKbAccessKey() {
        return this.kbAccessKey;
    }

    public String getKbBucket() {
        return this.kbBucket;
    }

    public String getKbRepo() {
        return this.kbRepo;
    }

    public String getKbSecretKey() {
        return this.kbSecretKey;
    }

    public String getProxyKey() {
        return this.proxyKey;
    }

    public String getProxyUrl() {
        return this.proxyUrl;
    }

    public String getProxyUser() {
        return this.proxyUser;
    }

    public boolean isKbConfigChanged() {
        return this.kbConfigChanged;
    }

    /**
     * A field is copied only when the incoming value is non-null and differs from the current one,
     * so a remote copy that leaves out a field never blanks it. For example, an incoming kbBucket
     * "b2" over a current "b1" replaces it and raises kbConfigChanged. An incoming kbBucket that
     * is null or "b1" leaves both the field and the flag untouched.
     */
    @Override
    public void mergeData(SupportConfig supportConfig) {
        if (supportConfig.proxyUrl != null && !supportConfig.proxyUrl.equals(this.proxyUrl)) {
            setProxyUrl(supportConfig.proxyUrl);
        }
        if (supportConfig.proxyUser != null && !supportConfig.proxyUser.equals(this.proxyUser)) {
            setProxyUser(supportConfig.proxyUser);
        }
        if (supportConfig.proxyKey != null && !supportConfig.proxyKey.equals(this.proxyKey)) {
            setProxyKey(supportConfig.proxyKey);
        }
        // The four kb fields share one flag, so a caller can tell that something about the
        // knowledge base changed but not which field.
        if (supportConfig.kbBucket != null && !supportConfig.kbBucket.equals(this.kbBucket)) {
            setKbBucket(supportConfig.kbBucket);
            this.kbConfigChanged = true;
        }
        if (supportConfig.kbAccessKey != null && !supportConfig.kbAccessKey.equals(this.kbAccessKey)) {
            setKbAccessKey(supportConfig.kbAccessKey);
            this.kbConfigChanged = true;
        }
        if (supportConfig.kbSecretKey != null && !supportConfig.kbSecretKey.equals(this.kbSecretKey)) {
            setKbSecretKey(supportConfig.kbSecretKey);
            this.kbConfigChanged = true;
        }
        if (supportConfig.kbRepo != null && !supportConfig.kbRepo.equals(this.kbRepo)) {
            setKbRepo(supportConfig.kbRepo);
            this.kbConfigChanged = true;
        }
    }

    public void setKbAccessKey(String kbAccessKey) {
        this.kbAccessKey = kbAccessKey;
    }

    public void setKbBucket(String kbBucket) {
        this.kbBucket = kbBucket;
    }

    public void setKbRepo(String kbRepo) {
        this.kbRepo = kbRepo;
    }

    public void setKbSecretKey(String kbSecretKey) {
        this.kbSecretKey = kbSecretKey;
    }

    public void setProxyKey(String proxyKey) {
        this.proxyKey = proxyKey;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    // Secret values are masked since this text ends up in logs.
    public String toString() {
        return "SupportConfig{proxyUrl='" + this.proxyUrl + "', proxyUser='" + this.proxyUser + "', proxyKey='" + (this.proxyKey == null ? null : "***") + "', kbBucket='" + this.kbBucket + "', kbAccessKey='" + this.kbAccessKey + "', kbSecretKey='" + (this.kbSecretKey == null ? null : "***") + "', kbRepo='" + this.kbRepo + "', kbConfigChanged=" + this.kbConfigChanged + '}';
    }
}

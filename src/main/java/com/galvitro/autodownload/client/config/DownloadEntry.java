/*
 * One downloadable file as read from the local config or an online list, filled by Gson from field
 * names, with @SerializedName for the two hyphenated keys. Getters turn null into "" or a default,
 * checksum getters trim and lower-case, and normalize() writes these cleaned values back into the
 * fields before saving. isSecureDownload() requires both an https link with a host and a
 * well-formed SHA-512 or SHA-256 hex string.
 */
package com.galvitro.autodownload.client.config;

import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class DownloadEntry {
    private String name;
    private String link;
    private String type;
    private String fileName;
    private String sha256;
    private String sha512;
    private String customPath;
    @SerializedName("manual-update")
    private boolean manualUpdate;
    @SerializedName("manual-link")
    private String manualLink = "";

    /**
     * transient, so Gson neither reads nor writes it; an entry parsed from JSON always starts
     * false until markOnlineSource() is called.
     */
    private transient boolean onlineSource;

    public DownloadEntry() {
    }

    public DownloadEntry(String name, String link, String type, String fileName) {
        this.name = name;
        this.link = link;
        this.type = type;
        this.fileName = fileName;
    }

    public String getName() {
        // Only the displayed name falls back; the field itself is left unchanged, and normalize()
        // does not touch it.
        return name == null || name.isBlank() ? "Unnamed File" : name;
    }

    public String getLink() {
        return link == null ? "" : link;
    }

    public void setLink(String link) {
        this.link = link == null ? "" : link.trim();
    }

    public DownloadType getType() {
        return DownloadType.fromUserValue(type);
    }

    public String getRawType() {
        // A null type reads as "mod", which matches DownloadType.fromUserValue mapping null to
        // MOD.
        return type == null ? "mod" : type;
    }

    public String getFileName() {
        return fileName == null ? "" : fileName;
    }

    public boolean hasFileName() {
        return !getFileName().isBlank();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName == null ? "" : fileName.trim();
    }

    public String getSha256() {
        // Uppercase or padded hex typed by a user, such as " ABCD… ", reads as "abcd…", so it
        // still passes hasValidSha256.
        return sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
    }

    public String getSha512() {
        return sha512 == null ? "" : sha512.trim().toLowerCase(Locale.ROOT);
    }

    public void setSha512(String sha512) {
        this.sha512 = sha512 == null ? "" : sha512.trim().toLowerCase(Locale.ROOT);
    }

    public boolean hasValidSha256() {
        // Exactly 64 lowercase hex characters after trimming and lower-casing; 63 or 65 characters
        // fail.
        return getSha256().matches("[0-9a-f]{64}");
    }

    public boolean hasValidSha512() {
        return getSha512().matches("[0-9a-f]{128}");
    }

    public boolean hasValidChecksum() {
        // Either checksum being well formed is enough, so a malformed sha256 does not cancel a
        // valid sha512.
        return hasValidSha512() || hasValidSha256();
    }

    public String getCustomPath() {
        return customPath == null ? "" : customPath.trim();
    }

    public void setCustomPath(String customPath) {
        this.customPath = customPath == null ? "" : customPath.trim();
    }

    public boolean hasSecureDownloadSource() {
        try {
            URI uri = URI.create(getLink());
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isBlank();
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean isSecureDownload() {
        return hasSecureDownloadSource() && hasValidChecksum();
    }

    public boolean shouldManualUpdate() {
        return manualUpdate;
    }

    public String getManualLink() {
        return manualLink == null ? "" : manualLink.trim();
    }

    public void resetManualUpdate() {
        manualUpdate = false;
        manualLink = "";
    }

    public void markOnlineSource() {
        onlineSource = true;
    }

    public boolean isOnlineSource() {
        return onlineSource;
    }

    /**
     * manualLink is assigned directly because it has no setter; name, type and manualUpdate are
     * left as parsed.
     */
    public void normalize() {
        setLink(getLink());
        setFileName(getFileName());
        setSha256(getSha256());
        setSha512(getSha512());
        setCustomPath(getCustomPath());
        manualLink = getManualLink();
    }

    public boolean isValid() {
        // Only a non-blank link is required here, so local entries without a checksum remain in
        // the list; OnlineConfigLoader applies the stricter isSecureDownload() to online entries.
        return !getLink().isBlank();
    }
}

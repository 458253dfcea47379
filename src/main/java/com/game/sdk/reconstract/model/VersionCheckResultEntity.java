package com.game.sdk.reconstract.model;

/**
 * The version check's answer.
 */
public class VersionCheckResultEntity {
    /**
     * Where the new version is downloaded from.
     */
    public String downloadUrl;
}

/*
 * Snapshot of the CMP's id, version, GDPR flag and policy version read once from CmpApiModel's
 * companion at construction; the fields are final, so later changes in CmpApiModel do not reach an
 * existing Response or subclasses such as Ping.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.response;

import com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel;

import org.jetbrains.annotations.Nullable;

public class Response {

    @Nullable
    private final Integer cmpId;

    @Nullable
    private final Integer cmpVersion;

    @Nullable
    private final Boolean gdprApplies;
    /**
     * Primitive int, unlike the other fields, so it is never null.
     */
    private final int tcfPolicyVersion;

    public Response() {
        CmpApiModel.Companion companion = CmpApiModel.Companion;
        this.cmpId = companion.getCmpId();
        this.cmpVersion = companion.getCmpVersion();
        this.gdprApplies = companion.getGdprApplies();
        this.tcfPolicyVersion = companion.getTcfPolicyVersion();
    }

    @Nullable
    public Integer getCmpId() {
        return this.cmpId;
    }

    @Nullable
    public Integer getCmpVersion() {
        return this.cmpVersion;
    }

    @Nullable
    public Boolean getGdprApplies() {
        return this.gdprApplies;
    }

    public int getTcfPolicyVersion() {
        return this.tcfPolicyVersion;
    }
}

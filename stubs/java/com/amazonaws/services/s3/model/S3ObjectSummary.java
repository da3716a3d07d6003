// Stand-in for the AWS SDK's S3ObjectSummary.
package com.amazonaws.services.s3.model;

/**
 * Only key and size; the SDK's summary also carries bucket, ETag, modified date, storage class and
 * owner.
 */
public class S3ObjectSummary {
    private final String key;
    private final long size;

    public S3ObjectSummary(String key, long size) {
        this.key = key;
        this.size = size;
    }

    public String getKey() {
        return key;
    }

    public long getSize() {
        return size;
    }
}

// Stand-in for the AWS SDK's ObjectListing: one page of a bucket listing.
package com.amazonaws.services.s3.model;

import java.util.List;

/**
 * Only bucket, summaries and truncation; the SDK's listing also carries prefix, marker, delimiter
 * and common prefixes.
 */
public class ObjectListing {
    private final String bucketName;
    private final List<S3ObjectSummary> objectSummaries;
    private final boolean truncated;

    public ObjectListing(String bucketName, List<S3ObjectSummary> objectSummaries, boolean truncated) {
        this.bucketName = bucketName;
        this.objectSummaries = objectSummaries;
        this.truncated = truncated;
    }

    public String getBucketName() {
        return bucketName;
    }

    public List<S3ObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getNextMarker() {
        return truncated ? objectSummaries.get(objectSummaries.size() - 1).getKey() : null;
    }
}

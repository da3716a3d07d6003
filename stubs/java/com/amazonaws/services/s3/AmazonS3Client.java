// Stand-in for the AWS SDK's S3 client: buckets are sub-folders of the folder named by system property s3.root, served over HTTP at the base named by s3.endpoint.
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class AmazonS3Client {
    private static final int MAX_KEYS = 1000;

    /**
     * The credentials provider is ignored; the SDK client signs every request with its
     * credentials.
     */
    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    /**
     * Checks only for a local folder; the SDK asks S3 over the network.
     */
    public boolean doesBucketExist(String bucketName) {
        return new File(root(), bucketName).isDirectory();
    }

    public ObjectListing listObjects(String bucketName) {
        return list(bucketName, null);
    }

    public ObjectListing listNextBatchOfObjects(ObjectListing previous) {
        return list(previous.getBucketName(), previous.getNextMarker());
    }

    /**
     * The expiration is ignored and the URL has no signature; the SDK's URL carries signing and
     * expiry query parameters.
     */
    public URL generatePresignedUrl(String bucketName, String key, Date expiration) {
        try {
            return new URL(System.getProperty("s3.endpoint") + "/" + bucketName + "/" + key);
        } catch (MalformedURLException e) {
            throw new AmazonClientException("Bad object path: " + key, e);
        }
    }

    private static File root() {
        String root = System.getProperty("s3.root");
        if (root == null) {
            throw new AmazonClientException("System property s3.root is not set");
        }
        return new File(root);
    }

    // keys after the marker in key order, at most MAX_KEYS of them
    private ObjectListing list(String bucketName, String marker) {
        File bucket = new File(root(), bucketName);
        if (!bucket.isDirectory()) {
            throw new AmazonClientException("No such bucket: " + bucketName);
        }
        TreeMap<String, Long> objects = new TreeMap<String, Long>();
        collect(bucket, "", objects);
        List<S3ObjectSummary> page = new ArrayList<S3ObjectSummary>();
        for (String key : marker == null ? objects.keySet() : objects.tailMap(marker, false).keySet()) {
            if (page.size() == MAX_KEYS) {
                return new ObjectListing(bucketName, page, true);
            }
            page.add(new S3ObjectSummary(key, objects.get(key)));
        }
        return new ObjectListing(bucketName, page, false);
    }

    private void collect(File dir, String prefix, TreeMap<String, Long> objects) {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new AmazonClientException("Cannot read " + dir);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, prefix + file.getName() + "/", objects);
            } else {
                objects.put(prefix + file.getName(), file.length());
            }
        }
    }
}

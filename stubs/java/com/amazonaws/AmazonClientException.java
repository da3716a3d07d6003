// Stand-in for the AWS SDK's AmazonClientException.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable t) {
        super(message, t);
    }
}

// Stand-in for the AWS SDK's Cognito credentials provider; the local S3 stand-in needs no sign-in.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String accountId, String identityPoolId,
                                             String unauthRoleArn, String authRoleArn, Regions region) {
    }
}

package com.purplebrain.adbuddiz.sdk;

/**
 * Stand-in for the ad SDK's delegate interface (the SDK is not served by any registry here):
 * a() is called when an ad is ready to be shown.
 */
public interface b_2 {
    void a();
}

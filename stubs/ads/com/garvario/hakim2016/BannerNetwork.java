// Stand-in (stubs/) for the app's banner ad network wrapper: the ad service is not rebuilt here, so
// this network hooks into the lifecycle and shows no ads.
package com.garvario.hakim2016;

final class BannerNetwork extends ActivityHook {
}

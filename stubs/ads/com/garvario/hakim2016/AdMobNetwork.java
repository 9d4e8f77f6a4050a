// Stand-in (stubs/) for the app's AdMob banner network wrapper: the ad service is not rebuilt here, so
// this network hooks into the lifecycle and shows no ads.
package com.garvario.hakim2016;

final class AdMobNetwork extends ActivityHook {
}

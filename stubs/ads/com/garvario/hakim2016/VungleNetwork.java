// Stand-in (stubs/) for the app's Vungle video network wrapper: the ad service is not rebuilt here, so
// this network hooks into the lifecycle and shows no ads.
package com.garvario.hakim2016;

final class VungleNetwork extends ActivityHook {
}

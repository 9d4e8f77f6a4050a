package com.garvario.hakim2016;

/**
 * Holds Audio82898's playlist manager receiver; that screen has none yet.
 */
final class PlaylistManagerReceiverHolder {
}

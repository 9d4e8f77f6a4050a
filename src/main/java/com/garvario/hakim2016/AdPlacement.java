package com.garvario.hakim2016;

/**
 * Where on a screen an ad is placed. The networks here place none.
 */
public enum AdPlacement {
}

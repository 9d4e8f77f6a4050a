package com.garvario.hakim2016;

/**
 * Whether usage analytics are collected: this app collects none.
 */
final class AnalyticsConfig {

	private AnalyticsConfig() {
	}

	static boolean isEnabled() {
		return false;
	}
}

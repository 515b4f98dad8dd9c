/*
 * Holds base URLs for staging, live, regional live and many test hosts, the path prefixes for API
 * versions 1 and 2, and the connect, write and read timeouts.
 */
package com.melvavik.shared.data.api

object ApiConstants {
	/**
	 * Both version prefixes end with a slash, so a path can be appended straight after them.
	 */
	const val API_VERSION_1: String = "v1/"
	const val API_VERSION_2: String = "v2/"
	const val STAGING_URL: String = "https://core.beta.example" // Staging server
	const val LIVE_URL: String = "https://core.live.example" // Production server
	const val LIVE_EGYPT_URL: String = "https://core.live.example" // Egypt Production server
	const val LLAMA_URL: String = "https://core.llama.beta.example"
	const val TARDIGRADE_URL: String = "https://core.tardigrade.beta.example"
	/**
	 * The ONO_ URLs use an api gateway host, a separate host family from the core URLs above.
	 */
	const val ONO_LIVE_URL: String = "https://api.gateway.example" // Production server
	const val ONO_LIVE_EGYPT_URL: String = "https://api.egypt.gateway.example" // Production server

	// TEST Urls
	const val TOUCAN_URL: String = "https://core.toucan.beta.example"
	const val WOLF_URL: String = "https://core.wolf.beta.example"
	const val PANDA_URL: String = "https://core.panda.beta.example"
	const val COW_URL: String = "https://core.cow.beta.example"
	const val ZEBRA_URL: String = "https://core.zebra.beta.example"
	const val RAT_URL: String = "https://core.rat.beta.example"
	const val RACCOON_URL: String = "https://core.racoon.beta.example"
	const val HIPPO_URL: String = "https://core.hippo.beta.example"
	const val RAVEN_URL: String = "https://core.raven.beta.example"
	const val FISH_URL: String = "https://core.fish.beta.example"
	const val CAMEL_URL: String = "https://core.camel.beta.example"
	const val DINGO_URL: String = "https://core.dingo.beta.example"
	const val ONO_MOCK_URL: String = "https://nutella.proxy.beeceptor.com"
	const val ONO_STAGING_URL: String = "https://api.uat.gateway.example"
	const val ONO_DEV_URL: String = "https://api.uat.gateway.example"
	/**
	 * These Longs carry no unit; the unit is supplied by whichever client reads them. Connect and
	 * read allow 30, write allows 15.
	 */
	const val CONNECT_TIMEOUT: Long = 30L
	const val WRITE_TIMEOUT: Long = 15L
	const val READ_TIMEOUT: Long = 30L
}

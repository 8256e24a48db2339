/*
 * Declares the mutable UI settings properties that an implementing settings model must expose.
 */
package com.usercentrics.sdk.models.settings

interface UISettingsInterface {
	var customization: Customization

	var language: Language

	var links: Links

	var poweredBy: PoweredBy

	var privacyButton: Button

	var isEmbeddingsEnabled: Boolean
}

/*
 * Declares a mutable view of UI settings in which every getter is paired with a setter of the same
 * type, so an implementer holds the whole settings state.
 */
package com.usercentrics.sdk.models.settings;

public interface UISettingsInterface {
	Customization getCustomization();

	Language getLanguage();

	Links getLinks();

	PoweredBy getPoweredBy();

	Button getPrivacyButton();

	boolean isEmbeddingsEnabled();

	void setCustomization(Customization customization);

	void setEmbeddingsEnabled(boolean z);

	void setLanguage(Language language);

	void setLinks(Links links);

	void setPoweredBy(PoweredBy poweredBy);

	void setPrivacyButton(Button button);
}

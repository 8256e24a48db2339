// Reference data of the consent manager stand-in (ConsentBackend): the published settings document of the
// app's settings id (GDPR variant, German with English overrides), its TCF 2.0 variant under a second settings
// id with a small global vendor list, a CCPA block, and the aggregator's service templates. The app's settings
// id can also be served in its TCF or CCPA variant (ConsentBackend's /admin/consent/variant).
package de.dallera.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

final class ConsentData {

    static final String SETTINGS_ID = "YOUR_USERCENTRICS_SETTINGS_ID";
    /** The same settings in the TCF 2.0 variant (tcf2Enabled, three vendors and two stacks selected). */
    static final String TCF_SETTINGS_ID = "YOUR_TCF_SETTINGS_ID";
    static final String VERSION = "1.0.0";
    static final String DEFAULT_LANGUAGE = "de";

    private static final String SETTINGS_DE = """
        {
          "settingsId": "YOUR_USERCENTRICS_SETTINGS_ID",
          "version": "1.0.0",
          "language": "de",
          "languagesAvailable": ["de", "en"],
          "showLanguageDropdown": true,
          "tcf2Enabled": false,
          "displayOnlyForEU": false,
          "enablePoweredBy": false,
          "bannerMessage": "Wir verwenden Cookies und ähnliche Technologien, um die App zu verbessern, ihre Nutzung auszuwerten und Werbung zu messen. Sie können Ihre Einwilligung jederzeit in den Einstellungen ändern.",
          "bannerMobileDescription": "Wir verwenden Dienste zur Analyse und Werbung. Ihre Einwilligung können Sie jederzeit ändern.",
          "bannerMobileDescriptionIsActive": true,
          "btnDenyIsVisible": true,
          "btnMoreInfoActionSelection": 0,
          "btnMoreInfoIsVisible": true,
          "privacyButtonIsVisible": true,
          "partnerPoweredByUrl": null,
          "privacyPolicyUrl": null,
          "imprintUrl": "",
          "cookiePolicyURL": null,
          "showInitialViewForVersionChange": ["major", "minor"],
          "backgroundOverlay": [{"darken": 50, "target": [1]}],
          "dataExchangeOnPage": [],
          "customization": {"color": {"primary": "#0045A5"}, "font": {"family": "sans-serif", "size": 14}, "logoUrl": null},
          "categories": [
            {"categorySlug": "essential", "label": "Essenziell", "description": "Diese Dienste sind für den Betrieb der App notwendig.", "isEssential": true, "isHidden": false},
            {"categorySlug": "functional", "label": "Funktional", "description": "Diese Dienste helfen uns, Fehler zu erkennen und die App zu verbessern.", "isEssential": false, "isHidden": false},
            {"categorySlug": "marketing", "label": "Marketing", "description": "Diese Dienste werten die Nutzung aus und messen den Erfolg von Werbung.", "isEssential": false, "isHidden": false}
          ],
          "consentTemplates": [
            {"templateId": "HJI5SmLm7", "version": "1.0.0", "description": null, "categorySlug": "essential", "defaultConsentStatus": true, "isDeactivated": false, "isHidden": false, "subConsents": []},
            {"templateId": "stub-fcm", "version": "1.0.0", "description": null, "categorySlug": "essential", "defaultConsentStatus": true, "isDeactivated": false, "isHidden": false, "subConsents": []},
            {"templateId": "stub-crashlytics", "version": "1.0.0", "description": null, "categorySlug": "functional", "defaultConsentStatus": false, "isDeactivated": false, "isHidden": false, "subConsents": []},
            {"templateId": "stub-mapp", "version": "1.0.0", "description": null, "categorySlug": "marketing", "defaultConsentStatus": false, "isDeactivated": false, "isHidden": false, "subConsents": []},
            {"templateId": "stub-adition", "version": "1.0.0", "description": null, "categorySlug": "marketing", "defaultConsentStatus": false, "isDeactivated": false, "isHidden": false, "subConsents": []}
          ],
          "labels": {
            "accepted": "akzeptiert", "btnAcceptAll": "Alle akzeptieren", "btnBannerReadMore": "Mehr lesen",
            "btnDeny": "Ablehnen", "btnMore": "Mehr Informationen", "btnSave": "Einstellungen speichern",
            "categories": "Kategorien", "consentType": "Art der Einwilligung",
            "cookiePolicyInfo": "Weitere Informationen finden Sie in der Cookie-Richtlinie.", "cookiePolicyLinkText": "Cookie-Richtlinie",
            "copy": "Kopieren", "dataCollectedInfo": "Diese Daten werden von diesem Dienst erhoben.",
            "dataCollectedList": "Verarbeitete Daten", "dataRecipientsList": "Datenempfänger",
            "dataRecipientsListInfo": "Die Daten werden an diese Empfänger weitergegeben.",
            "dataPurposes": "Zweck der Daten", "dataPurposesInfo": "Zu diesen Zwecken werden die Daten verarbeitet.",
            "date": "Datum", "decision": "Entscheidung", "denied": "abgelehnt",
            "descriptionOfService": "Beschreibung des Dienstes", "explicit": "ausdrücklich",
            "firstLayerTitle": "Privatsphäre-Einstellungen",
            "furtherInformationOptOut": "Klicken Sie hier, um der Verarbeitung bei allen Domains des Anbieters zu widersprechen.",
            "headerCenterSecondary": "Privatsphäre-Einstellungen", "headerCorner": "Privatsphäre-Einstellungen",
            "history": "Verlauf", "historyDescription": "Hier sehen Sie den Verlauf Ihrer Einwilligungen.",
            "implicit": "stillschweigend", "imprintLinkText": "Impressum",
            "legalBasisList": "Rechtsgrundlage", "legalBasisInfo": "Auf dieser Rechtsgrundlage werden die Daten verarbeitet.",
            "linkToDpaInfo": "Datenschutzerklärung des Anbieters", "locationOfProcessing": "Ort der Verarbeitung",
            "optOut": "Widerspruch", "partnerPoweredByLinkText": "", "policyOf": "Richtlinie von",
            "poweredBy": "Bereitgestellt von", "privacyPolicyLinkText": "Datenschutzerklärung",
            "processingCompanyTitle": "Verarbeitendes Unternehmen", "retentionPeriod": "Aufbewahrungsdauer",
            "showMore": "Mehr anzeigen", "technologiesUsed": "Verwendete Technologien",
            "technologiesUsedInfo": "Dieser Dienst verwendet diese Technologien.",
            "titleCenterSecondary": "Privatsphäre-Einstellungen", "titleCorner": "Privatsphäre-Einstellungen",
            "transferToThirdCountries": "Übermittlung in Drittländer"
          },
          "tcf2": {
            "buttonsAcceptAllLabel": "Alle akzeptieren", "buttonsDenyAllLabel": "Alle ablehnen", "buttonsDenyAllIsEnabled": true,
            "buttonsSaveLabel": "Speichern", "cmpId": null, "cmpVersion": null, "consensuDomain": null, "consensuScriptPath": null,
            "firstLayerAdditionalInfo": null, "firstLayerDescription": "", "firstLayerHideToggles": false, "firstLayerTitle": "",
            "gdprApplies": true, "labelsDisclaimer": "", "labelsFeatures": "Merkmale", "labelsIabVendors": "Anbieter",
            "labelsNonIabPurposes": "Weitere Zwecke", "labelsNonIabVendors": "Weitere Anbieter", "labelsPurposes": "Zwecke",
            "linksManageSettingsLabel": "Einstellungen verwalten", "linksVendorListLinkLabel": "Anbieterliste",
            "publisherCountryCode": "DE", "purposeOneTreatment": false, "secondLayerDescription": "", "secondLayerTitle": "",
            "selectedVendorIds": [], "selectedStacks": [], "scope": "SERVICE",
            "tabsPurposeLabel": "Zwecke", "tabsVendorsLabel": "Anbieter", "togglesConsentToggleLabel": "Einwilligung",
            "togglesLegIntToggleLabel": "Berechtigtes Interesse", "togglesSpecialFeaturesToggleOff": "Aus",
            "togglesSpecialFeaturesToggleOn": "An"
          }
        }
        """;

    /** Top-level keys and labels that differ in the English document. */
    private static final String SETTINGS_EN_OVERRIDES = """
        {
          "language": "en",
          "bannerMessage": "We use cookies and similar technologies to improve the app, analyse its use and measure advertising. You can change your consent in the settings at any time.",
          "bannerMobileDescription": "We use services for analytics and advertising. You can change your consent at any time.",
          "categories": [
            {"categorySlug": "essential", "label": "Essential", "description": "These services are needed to run the app.", "isEssential": true, "isHidden": false},
            {"categorySlug": "functional", "label": "Functional", "description": "These services help us find errors and improve the app.", "isEssential": false, "isHidden": false},
            {"categorySlug": "marketing", "label": "Marketing", "description": "These services analyse usage and measure advertising.", "isEssential": false, "isHidden": false}
          ],
          "labels": {
            "accepted": "accepted", "btnAcceptAll": "Accept all", "btnDeny": "Deny", "btnMore": "More information",
            "btnSave": "Save settings", "categories": "Categories", "denied": "denied", "firstLayerTitle": "Privacy settings",
            "headerCenterSecondary": "Privacy settings", "headerCorner": "Privacy settings", "history": "History",
            "imprintLinkText": "Imprint", "privacyPolicyLinkText": "Privacy policy",
            "titleCenterSecondary": "Privacy settings", "titleCorner": "Privacy settings"
          }
        }
        """;

    /** Aggregator templates; description is per language. */
    private static final String TEMPLATES = """
        [
          {"templateId": "HJI5SmLm7", "version": "1.0.0", "dataProcessor": "Consent Management Platform",
           "nameOfProcessingCompany": "Consent Management Platform", "processingCompany": "Consent Management Platform",
           "description": {"de": "Speichert die Einwilligungen der Nutzer.", "en": "Stores the users' consents."},
           "dataPurposes": ["Einwilligungsverwaltung"], "dataCollectedList": ["Einwilligungsdaten", "Zeitstempel"],
           "legalGround": "Art. 6 Abs. 1 S. 1 lit. c DSGVO", "locationOfProcessing": "Europäische Union"},
          {"templateId": "stub-fcm", "version": "1.0.0", "dataProcessor": "Firebase Cloud Messaging",
           "nameOfProcessingCompany": "Google Ireland Limited", "processingCompany": "Google Ireland Limited",
           "description": {"de": "Stellt Benachrichtigungen zum Sendungsstatus zu.", "en": "Delivers shipment status notifications."},
           "dataPurposes": ["Benachrichtigungen"], "dataCollectedList": ["Geräte-Token"],
           "legalGround": "Art. 6 Abs. 1 S. 1 lit. b DSGVO", "locationOfProcessing": "Europäische Union"},
          {"templateId": "stub-crashlytics", "version": "1.0.0", "dataProcessor": "Crashlytics",
           "nameOfProcessingCompany": "Google Ireland Limited", "processingCompany": "Google Ireland Limited",
           "description": {"de": "Meldet Abstürze der App, damit wir Fehler beheben können.", "en": "Reports app crashes so that we can fix errors."},
           "dataPurposes": ["Fehleranalyse"], "dataCollectedList": ["Absturzberichte", "Geräteinformationen"],
           "legalGround": "Art. 6 Abs. 1 S. 1 lit. a DSGVO", "locationOfProcessing": "Vereinigte Staaten von Amerika"},
          {"templateId": "stub-mapp", "version": "1.0.0", "dataProcessor": "Mapp Intelligence",
           "nameOfProcessingCompany": "Mapp Digital Germany GmbH", "processingCompany": "Mapp Digital Germany GmbH",
           "description": {"de": "Wertet die Nutzung der App aus.", "en": "Analyses the use of the app."},
           "dataPurposes": ["Analyse"], "dataCollectedList": ["Seitenaufrufe", "Klicks", "App-Version"],
           "legalGround": "Art. 6 Abs. 1 S. 1 lit. a DSGVO", "locationOfProcessing": "Deutschland"},
          {"templateId": "stub-adition", "version": "1.0.0", "dataProcessor": "Adition",
           "nameOfProcessingCompany": "ADITION technologies GmbH", "processingCompany": "ADITION technologies GmbH",
           "description": {"de": "Misst den Erfolg von Werbung.", "en": "Measures the success of advertising."},
           "dataPurposes": ["Werbung", "Konversionsmessung"], "dataCollectedList": ["Werbe-ID", "Zeitstempel"],
           "legalGround": "Art. 6 Abs. 1 S. 1 lit. a DSGVO", "locationOfProcessing": "Deutschland"}
        ]
        """;

    /** The CCPA block of the CCPA variant (ApiCCPA fields): opt-out banner for users anywhere in the US. */
    private static final String CCPA = """
        {
          "btnMoreInfo": "Mehr Informationen", "btnSave": "OK", "iabAgreementExists": false, "isActive": true,
          "firstLayerHideLanguageSwitch": false, "firstLayerDescription": "Sie können dem Verkauf Ihrer Daten widersprechen.",
          "firstLayerMobileDescription": "", "firstLayerMobileDescriptionIsActive": false, "firstLayerTitle": "Datenschutz",
          "firstLayerVariant": "BANNER", "optOutNoticeLabel": "Meine personenbezogenen Daten nicht verkaufen", "region": "US",
          "reshowAfterDays": 365, "reshowCMP": false, "secondLayerDescription": "", "secondLayerHideLanguageSwitch": false,
          "secondLayerTitle": "Datenschutz", "secondLayerVariant": "CENTER", "showOnPageLoad": true
        }
        """;

    /** The global vendor list (IAB TCF v2 vendor-list.json form), German texts. */
    private static final String VENDOR_LIST = """
        {
          "gvlSpecificationVersion": 2, "vendorListVersion": 42, "tcfPolicyVersion": 2, "lastUpdated": "2020-08-13T16:05:21Z",
          "purposes": {
            "1": {"id": 1, "name": "Informationen auf einem Gerät speichern und/oder abrufen", "description": "Cookies, Gerätekennungen oder andere Informationen können auf Ihrem Gerät gespeichert oder abgerufen werden.", "descriptionLegal": "Anbieter können Informationen auf dem Gerät des Nutzers speichern und abrufen."},
            "2": {"id": 2, "name": "Einfache Anzeigen auswählen", "description": "Anzeigen können Ihnen auf Grundlage des Inhalts, den Sie sich ansehen, gezeigt werden.", "descriptionLegal": "Anbieter können Anzeigen in Echtzeit anhand des Kontexts auswählen."},
            "3": {"id": 3, "name": "Ein personalisiertes Anzeigen-Profil erstellen", "description": "Ein Profil kann über Sie und Ihre Interessen erstellt werden.", "descriptionLegal": "Anbieter können Informationen über einen Nutzer zu einem Profil zusammenführen."},
            "4": {"id": 4, "name": "Personalisierte Anzeigen auswählen", "description": "Personalisierte Anzeigen können Ihnen auf Grundlage Ihres Profils gezeigt werden.", "descriptionLegal": "Anbieter können Anzeigen anhand eines Nutzerprofils auswählen."},
            "5": {"id": 5, "name": "Anzeigen-Leistung messen", "description": "Die Leistung und Wirksamkeit von Anzeigen kann gemessen werden.", "descriptionLegal": "Anbieter können messen, ob und wie Anzeigen gezeigt wurden."}
          },
          "specialPurposes": {
            "1": {"id": 1, "name": "Sicherheit gewährleisten, Betrug verhindern und Fehler beheben", "description": "Ihre Daten können verwendet werden, um Betrug zu erkennen und Fehler zu beheben.", "descriptionLegal": "Anbieter können Daten zur Sicherheit und Fehlerbehebung verwenden."},
            "2": {"id": 2, "name": "Anzeigen oder Inhalte technisch bereitstellen", "description": "Ihr Gerät kann Anzeigen oder Inhalte empfangen und senden.", "descriptionLegal": "Anbieter können Inhalte und Anzeigen technisch ausliefern."}
          },
          "features": {
            "1": {"id": 1, "name": "Offline-Datenquellen zusammenführen", "description": "Daten aus Offline-Quellen können mit Ihrer Online-Aktivität verknüpft werden.", "descriptionLegal": "Anbieter können Offline-Daten mit Online-Daten verbinden."},
            "2": {"id": 2, "name": "Verschiedene Geräte verknüpfen", "description": "Verschiedene Geräte können Ihnen zugeordnet werden.", "descriptionLegal": "Anbieter können Geräte eines Nutzers verknüpfen."}
          },
          "specialFeatures": {
            "1": {"id": 1, "name": "Genaue Standortdaten verwenden", "description": "Ihre genauen Standortdaten können verwendet werden.", "descriptionLegal": "Anbieter können genaue Standortdaten erheben und verarbeiten."},
            "2": {"id": 2, "name": "Geräteeigenschaften zur Identifikation aktiv abfragen", "description": "Ihr Gerät kann anhand seiner Eigenschaften erkannt werden.", "descriptionLegal": "Anbieter können Geräteeigenschaften zur Identifikation abfragen."}
          },
          "stacks": {
            "1": {"id": 1, "name": "Personalisierte Anzeigen", "description": "Anzeigen können anhand eines Profils ausgewählt werden.", "purposes": [2, 3, 4], "specialFeatures": []},
            "2": {"id": 2, "name": "Genaue Standortdaten und Identifikation", "description": "Genaue Standortdaten und Geräteeigenschaften können verwendet werden.", "purposes": [], "specialFeatures": [1, 2]}
          },
          "vendors": {
            "8": {"id": 8, "name": "Beispiel Werbenetz GmbH", "purposes": [1, 2, 3, 4], "legIntPurposes": [], "flexiblePurposes": [], "specialPurposes": [1, 2], "features": [1], "specialFeatures": [1], "policyUrl": "https://werbenetz.example/datenschutz"},
            "21": {"id": 21, "name": "Muster Analyse AG", "purposes": [1], "legIntPurposes": [5], "flexiblePurposes": [5], "specialPurposes": [1], "features": [2], "specialFeatures": [], "policyUrl": "https://analyse.example/datenschutz"},
            "755": {"id": 755, "name": "Demo Messdienst KG", "purposes": [1, 5], "legIntPurposes": [], "flexiblePurposes": [], "specialPurposes": [], "features": [], "specialFeatures": [2], "policyUrl": "https://messdienst.example/datenschutz"}
          }
        }
        """;

    private static final JsonObject DE = JsonParser.parseString(SETTINGS_DE).getAsJsonObject();
    private static final Map<String, JsonObject> DOCUMENTS = Map.of(
            "de", DE,
            "en", merge(DE.deepCopy(), JsonParser.parseString(SETTINGS_EN_OVERRIDES).getAsJsonObject()));

    private ConsentData() {
    }

    /**
     * The settings document for id/version/language ("latest" = the published version), or null; variant "tcf" or
     * "ccpa" serves the app's settings id in that variant.
     */
    static JsonObject settings(String settingsId, String version, String language, String variant) {
        boolean tcf = TCF_SETTINGS_ID.equals(settingsId);
        if (!(tcf || SETTINGS_ID.equals(settingsId)) || !(VERSION.equals(version) || "latest".equals(version))) {
            return null;
        }
        JsonObject document = DOCUMENTS.get(language);
        if (document == null) {
            return null;
        }
        document = tcf || "tcf".equals(variant) ? tcfVariant(document) : document.deepCopy();
        if ("ccpa".equals(variant)) {
            document.add("ccpa", JsonParser.parseString(CCPA));
        }
        document.addProperty("settingsId", settingsId);
        return document;
    }

    /** The aggregator template for id in language (a language of the settings), or null. */
    static JsonObject template(String templateId, String language) {
        if (!DOCUMENTS.containsKey(language)) {
            return null;
        }
        for (JsonElement element : JsonParser.parseString(TEMPLATES).getAsJsonArray()) {
            JsonObject template = element.getAsJsonObject();
            if (template.get("templateId").getAsString().equals(templateId)) {
                template.addProperty("description", template.getAsJsonObject("description").get(language).getAsString());
                template.addProperty("descriptionOfService", template.get("description").getAsString());
                template.addProperty("language", language);
                template.add("languagesAvailable", DE.get("languagesAvailable"));
                for (String key : new String[] {"linkToDpa", "optOutUrl", "policyOfProcessorUrl", "privacyPolicyURL", "cookiePolicyURL"}) {
                    template.addProperty(key, "");
                }
                return template;
            }
        }
        return null;
    }

    /** The vendor list (vendor-list.json), or with vendors = false only its texts (purposes-<lang>.json). */
    static JsonObject vendorList(boolean vendors) {
        // The list served here is fixed: purposes 1 to 5, two stacks and three vendors. The IAB
        // TCF v2 global vendor list defines ten purposes and has many more stacks and vendors.
        JsonObject list = JsonParser.parseString(VENDOR_LIST).getAsJsonObject();
        if (!vendors) {
            for (String key : new String[] {"gvlSpecificationVersion", "vendorListVersion", "tcfPolicyVersion", "lastUpdated", "vendors"}) {
                list.remove(key);
            }
        }
        return list;
    }

    private static JsonObject tcfVariant(JsonObject settings) {
        JsonObject document = settings.deepCopy();
        document.addProperty("tcf2Enabled", true);
        JsonObject tcf2 = document.getAsJsonObject("tcf2");
        tcf2.add("selectedVendorIds", JsonParser.parseString("[8, 21, 755]"));
        tcf2.add("selectedStacks", JsonParser.parseString("[1, 2]"));
        return document;
    }

    static JsonObject location() {
        JsonObject location = new JsonObject();
        location.addProperty("countryCode", "DE");
        location.addProperty("countryName", "Deutschland");
        location.addProperty("regionCode", "");
        return location;
    }

    /** Copies the keys of overrides into target; nested objects are merged key by key. */
    private static JsonObject merge(JsonObject target, JsonObject overrides) {
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            JsonElement current = target.get(entry.getKey());
            if (current != null && current.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(current.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                target.add(entry.getKey(), entry.getValue());
            }
        }
        return target;
    }
}

// Stand-in for the web pages on desired delivery (url_edl_landing_page, url_edl_faq_term): a landing page
// that links its FAQ and its terms as a PDF, the FAQ page, and the PDF itself.
package de.dallera.stubserver;

import de.dallera.stubserver.StubServer.Reply;

final class DesiredDeliveryPages implements StubServer.Module {

    private static final String LANDING = """
        <!DOCTYPE html>
        <html lang="de"><head><meta charset="utf-8"><title>WunschZustellung</title></head>
        <body>
        <h1>WunschZustellung</h1>
        <p>Bestimme selbst, wann und wo dein Paket ankommt: an einem Wunschtag, bei einem Nachbarn,
        an einem Ablageort oder in einem Paketshop.</p>
        <p><a href="/web/wunschzustellung/faq">Häufige Fragen</a></p>
        <p><a href="/web/wunschzustellung/bedingungen.pdf">Bedingungen (PDF)</a></p>
        </body></html>
        """;

    private static final String FAQ = """
        <!DOCTYPE html>
        <html lang="de"><head><meta charset="utf-8"><title>Häufige Fragen</title></head>
        <body>
        <h1>Häufige Fragen zur WunschZustellung</h1>
        <h2>Bis wann kann ich meinen Wunsch angeben?</h2>
        <p>Bis zum Vorabend der Zustellung um 20 Uhr.</p>
        <p><a href="/web/wunschzustellung/bedingungen.pdf">Bedingungen (PDF)</a></p>
        </body></html>
        """;

    /** A minimal PDF with one blank page (no cross-reference table; viewers rebuild it). */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    @Override
    public void register(StubServer server) {
        server.route("GET", "/web/wunschzustellung/?", call -> Reply.of(200, LANDING, "text/html; charset=utf-8"));
        server.route("GET", "/web/wunschzustellung/faq", call -> Reply.of(200, FAQ, "text/html; charset=utf-8"));
        server.route("GET", "/web/wunschzustellung/bedingungen\\.pdf",
                call -> Reply.of(200, PDF, "application/pdf"));
    }

    @Override
    public void reset() {
    }
}

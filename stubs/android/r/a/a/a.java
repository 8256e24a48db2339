// Stand-in for an unidentified library helper r.a.a.a: d(TextView) makes the links in a text view
// clickable.
package r.a.a;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public final class a {
    private a() {
    }

    public static TextView d(TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return textView;
    }
}

// Stand-in for the unidentified link helper r.a.a.a: d(TextView) makes the links in a TextView clickable.
package r.a.a;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class a {
    public static void d(TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

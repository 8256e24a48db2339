/*
 * Shadows PrintManager so that print() records the job name in QUEUED and returns a PrintJob in
 * the queued state. getPrintJobInfo answers from the JOBS map that print() fills. Both collections
 * are static and are shared by every PrintManager in the test run.
 */
package de.dallera.app.labels;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device's print spooler, which Robolectric lacks: a document handed to print() waits queued under its name. */
@Implements(PrintManager.class)
public class QueuingPrintManager {
    static final List<String> QUEUED = new ArrayList<>();
    private static final Map<PrintJobId, PrintJobInfo> JOBS = new HashMap<>();

    @RealObject
    private PrintManager manager;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        QUEUED.add(name);
        // PrintJobInfo, PrintJobId and PrintJob have hidden constructors and setters, so they are
        // built and filled through ReflectionHelpers.
        PrintJobInfo info = ReflectionHelpers.callConstructor(PrintJobInfo.class);
        PrintJobId id = ReflectionHelpers.callConstructor(PrintJobId.class);
        ReflectionHelpers.callInstanceMethod(info, "setId", ClassParameter.from(PrintJobId.class, id));
        ReflectionHelpers.callInstanceMethod(info, "setState", ClassParameter.from(int.class, PrintJobInfo.STATE_QUEUED));
        JOBS.put(id, info);
        // The job is tied to the real manager, so when it asks that manager for its info by id it
        // finds the entry stored above.
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, manager));
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
        // An id that print() never produced yields null.
        return JOBS.get(id);
    }
}

/*
 * Shows a trace end to end: a root activity, a child sponsored by it, failure results on both, and
 * a remote activity that continues the root's trace through headers written into and extracted
 * from a carrier. It ends with a malformed header that yields nothing.
 */
import java.util.Optional;

import com.elverel.art.ActivityContext;
import com.elverel.art.ActivityTracer;
import com.elverel.art.IActivity;
import com.elverel.art.ICarrier;
import com.elverel.art.StandardAttributes;

/**
 * Traces a root activity, a child under it, and an activity continued from a carrier's headers.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        ActivityTracer.Configuration configuration = new ActivityTracer.Configuration();
        configuration.logActivities = true;
        ActivityTracer tracer = ActivityTracer.configure(configuration);

        // With no sponsor the root starts a new trace, so the printed traceId equals its ID and
        // its depth is 0.
        IActivity root = tracer.getActivityBuilder("load-workbook")
                               .addActivityAttributes(StandardAttributes.WORKBOOK_NAME, "sales")
                               .addContextAttributes(StandardAttributes.SITE_NAME, "north",
                                                     StandardAttributes.USER_NAME, "ana")
                               .buildAndStartActivity();
        System.out.println("root  id=" + root.getId() + " traceId=" + root.getActivityContext().getTraceId()
                           + " depth=" + root.getActivityContext().getDepth());

        // The child keeps the root's traceId, reports the root's ID as sponsorId and has depth 1;
        // the try block closes it when the block ends.
        try(IActivity child = tracer.getActivityBuilder("load-view")
                                    .addSponsorContext(root.getActivityContext())
                                    .buildAndStartActivity())
        {
            child.fail("not-found", "view", "summary");
            System.out.println("child id=" + child.getId() + " traceId=" + child.getActivityContext().getTraceId()
                               + " sponsorId=" + child.getActivityContext().getSponsorId()
                               + " depth=" + child.getActivityContext().getDepth() + " rk=" + child.getResultCode());
        }

        // The result code becomes exception, with the simple class name and the message no data as
        // result values.
        root.failException(new IllegalStateException("no data"));
        System.out.println("root  rk=" + root.getResultCode() + " rv=" + root.getResultValues());
        root.finish();

        ICarrier carrier = new ICarrier.TestCarrier();
        carrier.put("tableau-trace-id", root.getActivityContext().getTraceId() + ":" + root.getId() + ":1");
        // Extra depth 4 becomes the extracted depth, and the two ctx headers become baggage
        // region=eu and tenant=acme with the prefix stripped.
        carrier.put("tableau-extra-depth", "4");
        carrier.put("tableau-ctx-region", "eu");
        carrier.put("tableau-ctx-tenant", "acme");
        ActivityContext extracted = tracer.extractContext(carrier).get();
        System.out.println("extracted traceId=" + extracted.getTraceId() + " sponsorId=" + extracted.getSponsorId()
                           + " depth=" + extracted.getDepth() + " baggage=" + extracted.getAttributes());

        // The remote activity sits one level deeper, at depth 5; cancel sets code canceled with
        // values reason=user.
        IActivity remote = tracer.getActivityBuilder("render").addSponsorContext(extracted).buildAndStartActivity();
        remote.cancel("reason", "user");
        System.out.println("remote depth=" + remote.getActivityContext().getDepth() + " rk=" + remote.getResultCode()
                           + " rv=" + remote.getResultValues());
        remote.finish();

        ICarrier malformed = new ICarrier.TestCarrier();
        // Lacking three colon-separated parts, the header is rejected and extractContext returns
        // an empty Optional.
        malformed.put("tableau-trace-id", "no-colons-here");
        Optional<ActivityContext> none = tracer.extractContext(malformed);
        System.out.println("malformed trace header present=" + none.isPresent());
    }
}

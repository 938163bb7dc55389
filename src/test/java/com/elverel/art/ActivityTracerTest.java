/*
 * Unit tests drive one tracer, configured before each test with logging on and a recording proxy
 * factory, so each test can check both the log lines captured from System.err and the ordered list
 * of calls its proxy received. They cover how builders set trace IDs, depth and attributes, how
 * carrier headers continue a trace, how results and attributes accumulate until finish, the report
 * line format, which activity is active, and that a disabled tracer or a failing proxy never stops
 * an activity's own bookkeeping.
 */
package com.elverel.art;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ActivityTracerTest
{
    /**
     * Shared by every proxy the recording factory makes; it is never cleared in setup, but JUnit's
     * default lifecycle gives each test a fresh instance of this class.
     */
    private final List<String> m_proxyCalls = new ArrayList<>();
    private ActivityTracer m_tracer;

    /** A factory, as a caller would hand in, whose proxies record each call by name and arguments. */
    private final IActivityProxyFactory m_recordingFactory = (name, context, attributes) ->
        (IActivityContextProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                       new Class<?>[] { IActivityContextProxy.class },
                                                       (proxy, method, args) -> {
            // A call without arguments records just its name, for example close, and one with
            // arguments records the name followed by them, for example
            // putActivityAttributes[{a=2}].
            m_proxyCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            // Every proxy method answers null whatever it is asked.
            return null;
        });

    @BeforeEach
    void resetTracer()
    {
        m_tracer = configure(true, false, m_recordingFactory);
        // Several tests never finish their activities, so this clears any activity a previous test
        // left active before the next test checks what is active.
        m_tracer.getActiveActivity().ifPresent(m_tracer::deactivateActivity);
    }

    private static ActivityTracer configure(boolean logActivities, boolean disabled, IActivityProxyFactory factory)
    {
        ActivityTracer.Configuration configuration = new ActivityTracer.Configuration();
        configuration.logActivities = logActivities;
        configuration.disableArtJava = disabled;
        configuration.activityProxyFactory = factory;
        return ActivityTracer.configure(configuration);
    }

    /** Runs the job and returns what it wrote to System.err, where the test logger writes. */
    private static String logOf(Runnable job)
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream original = System.err;
        // The autoflushing stream makes each println reach the buffer at once.
        System.setErr(new PrintStream(log, true));
        try
        {
            job.run();
        }
        finally
        {
            // Restored in finally so a job that throws does not leave later output captured.
            System.setErr(original);
        }
        return log.toString();
    }

    private IActivity start(String name)
    {
        return m_tracer.getActivityBuilder(name).buildAndStartActivity();
    }

    @Test
    void configureSwitchesLoggingAndProxyFactory()
    {
        // The logged names carry a trailing space, so begin-on and end-on match whole names, not
        // prefixes.
        String logged = logOf(() -> start("on").finish());
        assertTrue(logged.contains("begin-on ") && logged.contains("end-on "), logged);
        // Starting attaches the proxy to the thread; finishing detaches it and then closes it.
        assertEquals(Arrays.asList("attachToThread", "detachFromThread", "close"), m_proxyCalls);

        // The new configuration replaces the factory, so the recording list keeps its three calls,
        // and with logging off nothing is written.
        m_tracer = configure(false, false, new ActivityProxyNullFactory());
        logged = logOf(() -> start("off").finish());
        assertFalse(logged.contains("-off "), logged);
        assertEquals(3, m_proxyCalls.size());
    }

    @Test
    void rootActivityStartsTraceWithBuilderAttributes()
    {
        IActivity root = m_tracer.getActivityBuilder("root")
                                 .addActivityAttributes("a", "1")
                                 .addContextAttributes(StandardAttributes.SITE_NAME, "north")
                                 .buildAndStartActivity();
        ActivityContext context = root.getActivityContext();

        // A root with no sponsor starts its own trace: trace ID and sponsor ID both equal its ID,
        // and depth is 0.
        assertEquals(root.getId(), context.getTraceId());
        assertEquals(root.getId(), context.getSponsorId());
        assertEquals(0, context.getDepth());
        assertEquals(Collections.singletonMap("a", "1"), root.getActivityAttributes());
        // SITE_NAME is stored under the key siteName, and activity and context attributes are kept
        // in separate maps.
        assertEquals(Collections.singletonMap("siteName", "north"), root.getContextAttributes());
        assertSame(root, m_tracer.getActiveActivity().get());
    }

    @Test
    void childContinuesTraceOfLocalSponsorWhoseAttributesWin()
    {
        // The parent is sponsored by a root at depth 0, so the parent has depth 1 and the child
        // depth 2.
        IActivity parent = m_tracer.getActivityBuilder("parent")
                                   .addContextAttributes("k", "parent")
                                   .addSponsorContext(start("root").getActivityContext())
                                   .buildAndStartActivity();
        IActivity child = m_tracer.getActivityBuilder("child")
                                  .addContextAttributes("k", "child", "own", "1")
                                  .addSponsorContext(parent.getActivityContext())
                                  .buildAndStartActivity();

        assertEquals(parent.getActivityContext().getTraceId(), child.getActivityContext().getTraceId());
        assertEquals(parent.getId(), child.getActivityContext().getSponsorId());
        assertEquals(2, child.getActivityContext().getDepth());
        Map<String, String> expected = new HashMap<>();
        // Both builders set k; the sponsor's value parent wins over the child's own, while keys
        // only the child sets, such as own, are kept.
        expected.put("k", "parent");
        expected.put("own", "1");
        assertEquals(expected, child.getContextAttributes());
    }

    @Test
    void activityContinuesTraceExtractedFromCarrier()
    {
        IActivity sender = start("sender");
        // Activity IDs are 22 characters, the same length a UUID gets from
        // ActivityUtils.uuidToBase64.
        assertEquals(22, sender.getId().length());
        ICarrier carrier = new ICarrier.TestCarrier();
        // The trace header joins trace ID, sponsor ID and a number from 0 to 255 with colons.
        carrier.put("tableau-trace-id", sender.getActivityContext().getTraceId() + ":" + sender.getId() + ":1");
        carrier.put("tableau-extra-depth", "4");
        carrier.put("tableau-ctx-region", "eu");

        ActivityContext extracted = m_tracer.extractContext(carrier).get();
        assertEquals(sender.getActivityContext().getTraceId(), extracted.getTraceId());
        assertEquals(sender.getId(), extracted.getSponsorId());
        // Depth comes from the extra-depth header, 4 here, and the ctx header prefix is stripped
        // from baggage keys, leaving region.
        assertEquals(4, extracted.getDepth());
        assertEquals(Collections.singletonMap("region", "eu"), extracted.getAttributes());

        IActivity receiver = m_tracer.getActivityBuilder("receiver").addSponsorContext(extracted).buildAndStartActivity();
        assertEquals(extracted.getTraceId(), receiver.getActivityContext().getTraceId());
        // A receiver sponsored by the extracted context sits one level deeper: 4 + 1 = 5.
        assertEquals(5, receiver.getActivityContext().getDepth());
    }

    @Test
    void attributesOfRunningActivityAreStoredForwardedAndDroppedAfterFinish()
    {
        IActivity activity = start("attrs");
        // The repeated key a keeps its later value 2, and the unpaired trailing key is dropped.
        activity.addActivityAttributes("a", "1", "a", "2", "trailing");
        activity.addActivityAttributes(Collections.singletonMap("b", "3"));
        activity.addContextAttributes("c", "4");
        activity.addContextAttributes(Collections.singletonMap("d", "5"));

        Map<String, String> expected = new HashMap<>();
        expected.put("a", "2");
        expected.put("b", "3");
        assertEquals(expected, activity.getActivityAttributes());
        expected.clear();
        expected.put("c", "4");
        expected.put("d", "5");
        assertEquals(expected, activity.getContextAttributes());
        // Each add call reaches the proxy once, in call order after attachToThread, carrying only
        // the pairs it added and with duplicates already collapsed.
        assertEquals(Arrays.asList("attachToThread", "putActivityAttributes[{a=2}]", "putActivityAttributes[{b=3}]",
                                   "putContextAttributes[{c=4}]", "putContextAttributes[{d=5}]"), m_proxyCalls);

        // Once the activity is finished, further attribute additions change neither map.
        activity.finish();
        activity.addActivityAttributes("late", "1");
        activity.addContextAttributes("late", "1");
        assertFalse(activity.getActivityAttributes().containsKey("late"));
        assertFalse(activity.getContextAttributes().containsKey("late"));
    }

    @Test
    void resultsAccumulateAndFinishReportsEndOnce() throws Exception
    {
        IActivity activity = start("results");
        String logged = logOf(() -> {
            // Results accumulate: cancel after fail replaces the result code with canceled but
            // merges its values with x=1, and the fail after finish is ignored, so z never
            // appears.
            activity.fail("bad", "x", "1");
            activity.cancel("y", "2");
            activity.finish();
            activity.fail("late", "z", "3");
        });
        activity.close();

        assertEquals("canceled", activity.getResultCode());
        Map<String, String> expected = new HashMap<>();
        expected.put("x", "1");
        expected.put("y", "2");
        assertEquals(expected, activity.getResultValues());
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of end-results lines; finish followed by close still reports the end once.
        assertEquals(1, logged.split("end-results", -1).length - 1, logged);
        // The proxy is closed once although both finish and close ran.
        assertEquals(1, Collections.frequency(m_proxyCalls, "close"));
        // The proxy receives the failure code and a map of the values given with it.
        assertTrue(m_proxyCalls.contains("fail[bad, {x=1}]"), m_proxyCalls.toString());
    }

    @Test
    void failExceptionRecordsTypeAndMessage()
    {
        IActivity activity = start("exception");
        activity.failException(new IllegalStateException("boom"));
        // The code is exception, and the values hold the simple class name and the message.
        assertEquals("exception", activity.getResultCode());
        assertEquals("IllegalStateException", activity.getResultValues().get("exception-type"));
        assertEquals("boom", activity.getResultValues().get("exception-msg"));

        activity.failException(new IllegalStateException());
        // A missing message is stored as an empty string, while the proxy is told the simple type
        // name and null.
        assertEquals("", activity.getResultValues().get("exception-msg"));
        assertTrue(m_proxyCalls.contains("failException[IllegalStateException, null]"), m_proxyCalls.toString());
    }

    @Test
    void reporterWritesSortedBeginAndEndLines()
    {
        String logged = logOf(() -> {
            IActivity activity = m_tracer.getActivityBuilder("report")
                                         .addContextAttributes("b", "2", "a", "1")
                                         .addActivityAttributes("z", "9", "y", "8")
                                         .buildAndStartActivity();
            activity.fail("bad", "k", "v");
            activity.finish();
        });
        // Both lines list context attributes sorted by key, then the thread ID, then trace and
        // sponsor IDs; the backreference checks that both equal the activity's 22-character ID, as
        // for any root.
        String common = " a=1 b=2 tid=" + Thread.currentThread().getId() + " traceId=";
        assertTrue(logged.matches("(?s).*begin-report id=(\\S{22})" + common + "\\1 sponsorId=\\1\n.*"), logged);
        // The end line adds the activity attributes sorted by key, the result code after rk= and
        // the result values after rv=.
        assertTrue(logged.matches("(?s).*end-report id=(\\S{22})" + common + "\\1 sponsorId=\\1 y=8 z=9 rk=bad rv= k=v\n.*"),
                   logged);

        // The default reporter refuses a null argument.
        assertThrows(IllegalArgumentException.class, () -> new IActivityReporter.DefaultReporter(null));
    }

    @Test
    void activeActivityFollowsStartFinishAndScope()
    {
        assertFalse(m_tracer.getActiveActivity().isPresent());
        // With nothing active the Optional is empty, and the no-op variant returns a null activity
        // rather than null.
        assertTrue(m_tracer.getActiveActivityOrNoOp().isNullActivity());

        IActivity activity = start("active");
        assertSame(activity, m_tracer.getActiveActivityOrNoOp());
        activity.finish();
        assertFalse(m_tracer.getActiveActivity().isPresent());

        // A scope reactivates even a finished activity, and closing the scope leaves nothing
        // active.
        try(Scope scope = new Scope(activity, m_tracer))
        {
            assertSame(activity, m_tracer.getActiveActivity().get());
        }
        assertFalse(m_tracer.getActiveActivity().isPresent());

        m_proxyCalls.clear();
        // Attaching and detaching still reach the proxy after finish.
        activity.attachToThread();
        activity.detachFromThread();
        assertEquals(Arrays.asList("attachToThread", "detachFromThread"), m_proxyCalls);
    }

    @Test
    void disabledTracerHandsOutNullActivityAndReportsNothing()
    {
        // With the tracer disabled the builder returns a null activity, which is also reported as
        // active; no lines are logged and the factory is never asked for a proxy.
        m_tracer = configure(true, true, m_recordingFactory);
        String logged = logOf(() -> {
            IActivity activity = m_tracer.getActivityBuilder("off").addActivityAttributes("a", "1").buildAndStartActivity();
            assertTrue(activity.isNullActivity());
            assertTrue(m_tracer.getActiveActivity().get().isNullActivity());
            assertTrue(m_tracer.getActiveActivityOrNoOp().isNullActivity());
            activity.finish();
        });
        assertFalse(logged.contains("-off"), logged);
        assertTrue(m_proxyCalls.isEmpty());
    }

    @Test
    void throwingProxyFactoryOrProxyDoesNotStopActivity()
    {
        IActivityContextProxy throwing = (IActivityContextProxy) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { IActivityContextProxy.class },
            (proxy, method, args) -> { throw new IllegalStateException("proxy down"); });
        List<IActivityProxyFactory> factories = Arrays.asList(
            (name, context, attributes) -> { throw new IllegalStateException("factory down"); },
            (name, context, attributes) -> throwing);
        // Covers both a factory that throws and one whose proxy throws on every call.
        for(IActivityProxyFactory factory : factories)
        {
            m_tracer = configure(true, false, factory);
            // A null name is reported as -, which is why the end line reads end--.
            IActivity activity = m_tracer.getActivityBuilder(null).buildAndStartActivity();
            activity.addActivityAttributes("a", "1");
            activity.fail("bad");
            String logged = logOf(activity::finish);

            // Despite the failures the activity still stores attributes and results, logs its end
            // and stops being active.
            assertEquals("1", activity.getActivityAttributes().get("a"));
            assertEquals("bad", activity.getResultCode());
            assertTrue(logged.contains("end-- "), logged);
            assertFalse(m_tracer.getActiveActivity().isPresent());
        }
    }
}

/*
 * Runs under Robolectric to get a real Application context, and checks B.a and O.run only through
 * their effects on the objects passed in.
 */
package com.crashlytics.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupTaskTest {
  @Test
  public void startUpRunsAndReleasesLatchAlsoWhenItThrows() {
    Crashlytics crashlytics = new Crashlytics();
    CountDownLatch latch = new CountDownLatch(2);
    new B(crashlytics, RuntimeEnvironment.getApplication(), 1f, latch).a();
    assertEquals(1, crashlytics.h.a);
    assertEquals(1, latch.getCount());

    // With a null context the counter on h stays at 1, yet the latch still drops. The failure is
    // logged under the Crashlytics tag rather than thrown.
    new B(crashlytics, null, 1f, latch).a();
    assertEquals(1, crashlytics.h.a);
    assertEquals(0, latch.getCount());
    assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable instanceof IllegalArgumentException);
  }

  @Test
  public void settingsRunnableFeedsControllerResultBack() {
    F controller = new F();
    new O(controller).run();
    // After O.run, the field b must equal what F.access$3600 returns for n.a.
    assertEquals(F.access$3600(controller, n.a), controller.b);
  }
}

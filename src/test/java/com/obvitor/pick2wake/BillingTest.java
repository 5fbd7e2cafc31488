/*
 * Robolectric tests of the upgrade screen, the billing repository's reuse and session logging.
 * Each test seeds products or purchases through BillingClient's ForTest methods, opens
 * GoProActivity, and checks which views are visible, the PurchaseStatus it publishes and the
 * stored ad-free flag. The main looper is idled wherever a store answer or click result is
 * delivered later on the main thread.
 */
package com.obvitor.pick2wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.obvitor.pick2wake.Monetization.GoProActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import billing.BillingRepository;
import status.PurchaseStatus;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Carrying both annotations, this runs around every test, so seeded purchases and products
     * never leak from one test into another.
     */
    @Before
    @After
    public void emptyStore() {
        BillingClient.clearStoreForTest();
    }

    /**
     * Seeds the product at "$1.99" and then runs create, start and resume. A purchase seeded
     * before the call is kept, because only clearStoreForTest removes it.
     */
    private ActivityController<GoProActivity> openUpgradeScreen() {
        BillingClient.putProductForTest("p2w_ad_free", "$1.99");
        return Robolectric.buildActivity(GoProActivity.class).setup();
    }

    private boolean shown(GoProActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the same "AdFree" file and key that AdFreePreferences writes; false when nothing was
     * ever written.
     */
    private boolean adFree() {
        return app.getSharedPreferences("AdFree", Context.MODE_PRIVATE).getBoolean("AdFree", false);
    }

    @Test
    public void upgradeScreenShowsThePriceAndStartsTheStoresFlow() {
        GoProActivity activity = openUpgradeScreen().get();
        assertEquals("$1.99", ((TextView) activity.findViewById(R.id.product_price)).getText().toString());
        assertFalse(shown(activity, R.id.pro_page_loading));
        assertTrue(shown(activity, R.id.pro_content));

        activity.findViewById(R.id.activity_go_pro_cta).performClick();
        // lastFlowProduct records what the flow was launched with, so a matching price proves the
        // fetched details reached launchBillingFlow.
        assertEquals("$1.99", BillingClient.lastFlowProduct.getOneTimePurchaseOfferDetails().getFormattedPrice());
        // Delivers the flow's answer. With no purchase seeded, the success view must stay hidden
        // and the offer stays on screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(activity, R.id.pro_purchase_success_view));
        assertTrue(shown(activity, R.id.pro_content));
        activity.findViewById(R.id.skip_pro_cta).performClick();
        assertTrue(activity.isFinishing());
        activity = openUpgradeScreen().get();
        activity.findViewById(R.id.go_pro_activity_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeScreenShowsSuccessOnceBought() {
        // Seeded before the screen opens, so the first purchase result already reports state 1 and
        // the screen goes straight to the success view.
        BillingClient.putPurchaseForTest("p2w_ad_free", 1);
        GoProActivity activity = openUpgradeScreen().get();
        assertTrue(shown(activity, R.id.pro_purchase_success_view));
        assertFalse(shown(activity, R.id.pro_content));
        assertFalse(shown(activity, R.id.pro_page_loading));
        activity.findViewById(R.id.activity_go_pro_congrats_done).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseStateFollowsTheStoreOnEachResume() {
        BillingClient.putPurchaseForTest("p2w_ad_free", 2);
        ActivityController<GoProActivity> controller = openUpgradeScreen();
        GoProActivity activity = controller.get();
        // State 2 maps to PENDING, and a pending purchase must not turn ad-free on.
        assertEquals(PurchaseStatus.PENDING, activity.purchaseStatus.getValue().status);
        assertFalse(adFree());

        BillingClient.clearStoreForTest();
        BillingClient.putPurchaseForTest("p2w_ad_free", 1);
        // The pause and resume make the screen read the store again, and idling delivers that
        // answer before the check.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PurchaseStatus.PURCHASED, activity.purchaseStatus.getValue().status);
        assertTrue(adFree());

        // A purchase flow that ends without a purchase is a failed fetch: nothing changes.
        activity.findViewById(R.id.activity_go_pro_cta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PurchaseStatus.PURCHASED, activity.purchaseStatus.getValue().status);
        assertTrue(adFree());

        BillingClient.clearStoreForTest();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty store gives NOT_PURCHASED, not NONE, and clears the stored flag.
        assertEquals(PurchaseStatus.NOT_PURCHASED, activity.purchaseStatus.getValue().status);
        assertFalse(adFree());
    }

    @Test
    public void billingRepositoryIsRebuiltOnlyWhenItsClientIsDisconnected() {
        BillingRepository repository = PickToWakeApp.getBillingRepository(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(repository, PickToWakeApp.getBillingRepository(app));
        // A client that is built but never connected makes the next call return a different
        // repository.
        repository.billingClient = BillingClient.newBuilder(app).enablePendingPurchases().build();
        assertNotSame(repository, PickToWakeApp.getBillingRepository(app));
    }

    @Test
    public void sessionEndsWhenTheLastScreenStopsButNotOnAConfigurationChange() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A configuration change must not end the session. The pause and stop that follow must log
        // exactly one entry.
        controller.recreate();
        assertTrue(ShadowLog.getLogsForTag("SessionManager").isEmpty());
        controller.pause().stop();
        assertEquals(1, ShadowLog.getLogsForTag("SessionManager").size());
    }
}

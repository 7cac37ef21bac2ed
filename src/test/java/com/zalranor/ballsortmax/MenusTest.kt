/*
 * Covers the stage menu in MainActivity and the donation screen in PurchaseActivity, driving both
 * through their shown buttons. The donation tests rely on BillingClient's companion state:
 * products gives the listed ids and prices, paid decides whether a purchase comes back bought or
 * cancelled, and owned holds bought purchases not yet consumed. That state lives for the whole
 * JVM, so unpaid resets paid after every test and the price test restores products in a finally
 * block.
 */
package com.zalranor.ballsortmax

import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stage menu and the donation screen, through MainActivity's buttons and PurchaseActivity's. */
@RunWith(RobolectricTestRunner::class)
class MenusTest {
    @After
    fun unpaid() {
        BillingClient.paid = false
    }

    /**
     * Texts of the shown buttons inside the stage menu's view, in layout order.
     */
    private fun MainActivity.stageButtons() = buttons(findViewById(R.id.level_menu_view)).map { it.text.toString() }

    @Test
    fun stageMenuListsOpensAndCloses() {
        val activity = startAt(2, 4)
        activity.click("Menu")
        assertTrue(activity.levelMenu.isOpen)
        assertTrue(activity.shows(R.id.donateButton))
        // Each button reads "Stage  N - level", with two spaces. Stage 2 shows its stored level 4,
        // and stages 3 to 13 have no progress, so they read Locked.
        assertEquals(listOf("Stage  1 - 1", "Stage  2 - 4") + (3..13).map { "Stage  $it - Locked" }, activity.stageButtons())
        // A locked stage's button leaves the menu open and the level unchanged.
        activity.click("Stage  3 - Locked")
        assertTrue(activity.levelMenu.isOpen)
        assertEquals("2-4", activity.label())
        // Menu toggles: a second click closes the stage menu and hides the donate button that came
        // with it.
        activity.click("Menu")
        assertFalse(activity.levelMenu.isOpen)
        assertFalse(activity.shows(R.id.donateButton))

        activity.click("Menu")
        activity.click("Stage  1 - 1")
        activity.awaitLevel()
        assertFalse(activity.levelMenu.isOpen)
        assertEquals("1-1", activity.label())
        assertEquals(2, activity.board().size)

        // Level 1-1 is [[1],[1,1,1]], so this one move finishes it.
        activity.tapColumn(0)
        activity.tapColumn(1)
        assertTrue("the after-level menu offers a donation", activity.shows(R.id.donateButton))
        activity.click("Menu")
        // While the after-level menu is open, Menu does not open the stage menu.
        assertFalse("no stage menu over the after-level menu", activity.levelMenu.isOpen)
    }

    private fun openDonations(main: MainActivity): PurchaseActivity {
        main.click("Menu")
        main.click("Donate")
        // Donate asks Android to start PurchaseActivity; startedActivity builds it from the
        // recorded intent.
        return startedActivity(main) as PurchaseActivity
    }

    @Test
    fun donationScreenListsPricesCheapestFirstAndCloses() {
        val prices = BillingClient.products.toMap()
        try {
            // Gives donate1 the highest price, 29_990_000 millionths, which shows as $29.99. It
            // then has to appear last, which proves the list is sorted by price and not by id
            // order.
            BillingClient.products["donate1"] = 29_990_000L
            val screen = openDonations(startAt(1, 1))
            assertEquals(listOf("$1.99", "$4.99", "$9.99", "$19.99", "$29.99", "Back"),
                buttons(screen.window.decorView).map { it.text.toString() })
            screen.click("Back")
            assertTrue(screen.isFinishing)
        } finally {
            // putAll writes the old price back; products is a linked map, so the key order stays
            // as it was.
            BillingClient.products.putAll(prices)
        }
    }

    @Test
    fun unpaidPurchaseShowsNothing() {
        val screen = openDonations(startAt(1, 1))
        // With paid false, the purchase comes back USER_CANCELED with no purchase, so nothing is
        // counted and the product list stays on screen.
        screen.click("$0.99")
        idle(3000)
        assertFalse(screen.isFinishing)
        assertFalse(screen.shows(R.id.purchase_done))
        assertFalse(screen.shows(R.id.purchase_error))
        assertTrue(screen.shows(R.id.products_scroll))
        assertEquals(0, prefs().getInt("donate", 0))
    }

    @Test
    fun paidPurchaseIsCountedThankedConsumedAndCloses() {
        val main = startAt(1, 1)
        val screen = openDonations(main)
        BillingClient.paid = true
        screen.click("$4.99")
        // launchBillingFlow calls the listener before it returns, so the count is already stored
        // when click returns.
        assertEquals(1, prefs().getInt("donate", 0))
        assertTrue(screen.shows(R.id.purchase_done))
        assertFalse(screen.shows(R.id.backButton))
        // owned is empty again only after consumeAsync removed the purchase's token.
        assertTrue("consumed", BillingClient.owned.isEmpty())
        assertFalse(screen.isFinishing)
        // The thank-you view stays up for a while; by 3000 ms the screen has finished itself.
        idle(3000)
        assertTrue(screen.isFinishing)

        // Closes the stage menu that was opened before Donate, then finishes level 1-1.
        main.click("Menu")
        main.tapColumn(0)
        main.tapColumn(1)
        assertTrue(main.afterLevelMenu.isOpen)
        assertFalse("no donate button after a donation", main.shows(R.id.donateButton))
    }
}

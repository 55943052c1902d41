// The two starts: each launches the real activity under Robolectric, the phone stand-in, and
// prints the texts of its first screen. Their names keep `mvn test` from running them; README
// names the command for each.
package local.sellingservicecoach.stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import local.sellingservicecoach.fixture.CoachActivity
import local.sellingservicecoach.fixture.ConnectedActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartCoach {
    @get:Rule val rule = createAndroidComposeRule<CoachActivity>()

    @Test fun start() {
        rule.waitForIdle()
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}

@RunWith(RobolectricTestRunner::class)
class StartConnected {
    @get:Rule(order = 0) val service = CoachService()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ConnectedActivity>()

    @Test fun start() {
        // The first snapshot comes from the stand-in over HTTPS; the sign-in form follows it.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Sign in").fetchSemanticsNodes().isNotEmpty() }
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}

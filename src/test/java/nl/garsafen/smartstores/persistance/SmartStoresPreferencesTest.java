/*
 * Checks SmartStoresPreferences against a real SharedPreferences file and the app's backup agent.
 * The first test reads before any write to see the empty-string default, then reads back a saved
 * name and string. The second writes through the started activity's prefs. It then follows the
 * agent's dispatcher by reflection to the helper registered as "SmartStores" and reads the value
 * from that helper's first preferences file, showing the agent backs up the file the app writes.
 */
package nl.garsafen.smartstores.persistance;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Map;

import nl.garsafen.smartstores.SmartStoresTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class SmartStoresPreferencesTest extends SmartStoresTestBase {

    @Test
    public void namesAndStringsAreKeptAndAbsentKeysReadEmpty() {
        SmartStoresPreferences prefs = new SmartStoresPreferences(RuntimeEnvironment.getApplication()
                .getSharedPreferences("nl.garsafen.smartstores", Context.MODE_PRIVATE));
        assertEquals("", prefs.getString("101"));
        assertEquals("", prefs.getName());
        prefs.saveName("Jan");
        prefs.putString("101", "used");
        assertEquals("Jan", prefs.getName());
        assertEquals("used", prefs.getString("101"));
    }

    @Test
    public void backupAgentBacksUpTheAppsPreferences() {
        start().prefs.putString("101", "used");
        BlundellBackupAgent agent = Robolectric.setupBackupAgent(BlundellBackupAgent.class);
        agent.onCreate();
        Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("SmartStores"), "mPrefGroups");
        assertEquals("used", agent.getSharedPreferences(files[0], Context.MODE_PRIVATE).getString("101", null));
    }
}

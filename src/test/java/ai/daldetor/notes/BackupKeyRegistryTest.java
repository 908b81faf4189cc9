package ai.daldetor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupKeyRegistryTest {
    static JSONObject key(String label) throws Exception {
        return KeyBackupEnvelope.registration(label, KeyBackupEnvelope.b64(KeyBackupEnvelope.random(40)),
                KeyBackupEnvelope.b64(KeyBackupEnvelope.random(32)), KeyBackupEnvelope.random(32));
    }

    @Test public void changesRaiseTheRevisionAndLeaveTheirArgument() throws Exception {
        JSONObject empty = BackupKeyRegistry.valid(null);
        assertEquals("{\"revision\":0,\"keys\":[]}", empty.toString());
        JSONObject one = BackupKeyRegistry.add(empty, key("A"));
        assertEquals(0, empty.getJSONArray("keys").length());
        assertEquals(1, one.getInt("revision"));
        String id = one.getJSONArray("keys").getJSONObject(0).getString("id");
        JSONObject renamed = BackupKeyRegistry.rename(one, id, "B");
        assertEquals("A", one.getJSONArray("keys").getJSONObject(0).getString("label"));
        assertEquals("B", renamed.getJSONArray("keys").getJSONObject(0).getString("label"));
        assertEquals(2, renamed.getInt("revision"));
        JSONObject removed = BackupKeyRegistry.remove(renamed, id);
        assertEquals(3, removed.getInt("revision"));
        assertEquals(0, removed.getJSONArray("keys").length());
        assertThrows(Exception.class, () -> BackupKeyRegistry.rename(removed, id, "C"));
        assertThrows(Exception.class, () -> BackupKeyRegistry.remove(removed, id));
        assertThrows(Exception.class, () -> BackupKeyRegistry.rename(one, id, " "));
    }

    @Test public void mergeAddsMissingKeysRefusesConflictsAndAFifth() throws Exception {
        JSONObject a = key("A"), b = key("B");
        JSONObject held = BackupKeyRegistry.add(null, a);
        JSONObject merged = BackupKeyRegistry.merge(held, new JSONArray().put(new JSONObject(a.toString()).put("label", "A again")).put(b));
        assertEquals(2, merged.getInt("revision"));
        assertEquals("A", merged.getJSONArray("keys").getJSONObject(0).getString("label"));
        assertEquals(2, merged.getJSONArray("keys").length());
        assertEquals(2, BackupKeyRegistry.merge(merged, new JSONArray().put(b)).getInt("revision"));
        JSONObject conflict = new JSONObject(b.toString()).put("salt", KeyBackupEnvelope.b64(KeyBackupEnvelope.random(32)));
        assertThrows(Exception.class, () -> BackupKeyRegistry.merge(merged, new JSONArray().put(conflict)));
        JSONObject four = BackupKeyRegistry.merge(merged, new JSONArray().put(key("C")).put(key("D")));
        assertEquals(4, four.getJSONArray("keys").length());
        assertThrows(Exception.class, () -> BackupKeyRegistry.merge(four, new JSONArray().put(key("E"))));
        assertThrows(Exception.class, () -> BackupKeyRegistry.add(four, key("E")));
        assertThrows(Exception.class, () -> BackupKeyRegistry.valid(new JSONObject().put("revision", 1).put("keys", new JSONArray().put(new JSONObject(b.toString()).put("id", "0")))));
    }
}

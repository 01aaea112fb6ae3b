package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** What VpnManager and the requests rely on from the helpers. */
@RunWith(RobolectricTestRunner.class)
public class SupportContractsTest {

    @Test
    public void emptyTextIncludesTheWordNull() {
        // buildCommonParams(null) checks String.valueOf(eventId), i.e. "null".
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(" "));
        assertTrue(StringUtils.isEmpty("null"));
        assertFalse(StringUtils.isEmpty("nullx"));
    }

    @Test
    public void codecIsBase64OfUtf8AndNeverThrows() {
        String json = "{\"m\":\"RP\",\"city\":\"Zürich\"}";
        String wire = CodecHelper.encode(json);
        // The backend decodes with plain Base64.
        assertEquals(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), wire);
        assertEquals(json, CodecHelper.decode(wire));
        assertEquals("", CodecHelper.decode(null));
        assertEquals("", CodecHelper.decode("%%not base64%%"));
    }

    @Test
    public void storeKeepsEachTypeAndPutDispatchesOnTheBoxedType() {
        RuntimeEnvironment.getApplication();
        KvStore.putDouble("RULE_VALUE", 0.1);
        assertEquals(0.1, KvStore.getDouble("RULE_VALUE", 0), 0);
        assertEquals(2.5, KvStore.getDouble("missing", 2.5), 0);

        KvStore.put("i", 7);
        assertEquals(7, KvStore.getInt("i", 0));
        KvStore.put("l", 1L << 40);
        assertEquals(1L << 40, KvStore.getLong("l", 0));
        KvStore.put("b", true);
        assertTrue(KvStore.getBoolean("b", false));
        KvStore.put("d", 0.3);
        assertEquals(0.3, KvStore.getDouble("d", 0), 0);
        KvStore.put("s", "text");
        assertEquals("text", KvStore.getString("s", ""));
    }
}

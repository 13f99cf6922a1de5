/*
 * Plain JUnit tests, run without Robolectric, of the Settings XML round trip and of XmlParser's
 * defaults for missing elements. reload writes a Settings to XML and loads it into a new instance.
 * Any field that toXml does not write, or that load does not read, comes back at its default.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Element;

import app.config.XmlParser;
import app.game.Settings;

public class SettingsTest {
    private static Settings reload(Settings settings) throws Exception {
        Settings loaded = new Settings();
        loaded.load(XmlParser.parse(settings.toXml()).getDocumentElement());
        return loaded;
    }

    @Test
    public void settingsSurviveTheRoundTripWithEscapedText() throws Exception {
        Settings settings = new Settings();
        // The &, < and > must survive the XML round trip and come back as the same text.
        settings.setPlayerName("Tom & <Jerry>");
        settings.setPlayerId("id-7");
        settings.setSoundEnabled(false);
        settings.setFirstRun(false);
        settings.recordResult(true);
        settings.recordResult(false);
        settings.recordResult(true);

        Settings loaded = reload(settings);
        assertEquals("Tom & <Jerry>", loaded.getPlayerName());
        assertEquals("id-7", loaded.getPlayerId());
        assertFalse(loaded.isSoundEnabled());
        assertFalse(loaded.isFirstRun());
        assertEquals(2, loaded.getStartups());
        // A second reload checks that the win and loss counts survive twice and are written as
        // adjacent elements in this order.
        assertTrue(reload(loaded).toXml().contains("<wins>2</wins><losses>1</losses>"));
    }

    @Test
    public void missingElementsReadAsZeroNullAndFalse() throws Exception {
        Element root = XmlParser.parse("<root><a>5</a><b>true</b><list><item>x</item><item>y</item></list></root>").getDocumentElement();
        assertEquals(5, XmlParser.getInt("a", root));
        assertTrue(XmlParser.getBoolean("b", root));
        // Missing elements give 0, null and false.
        assertEquals(0, XmlParser.getInt("none", root));
        assertNull(XmlParser.getString("none", root));
        assertFalse(XmlParser.getBoolean("none", root));
        assertEquals(2, XmlParser.getElements("item", XmlParser.getElement("list", root)).length);
        // getElement returns nothing for the missing list, and getElements on that gives an empty
        // array instead of failing.
        assertEquals(0, XmlParser.getElements("item", XmlParser.getElement("none", root)).length);

        // An empty id is dropped, and an empty name gives the default one.
        Settings settings = new Settings();
        settings.load(XmlParser.parse("<settings><player_id></player_id><player_name></player_name></settings>").getDocumentElement());
        assertNull(settings.getPlayerId());
        assertEquals("Player", settings.getPlayerName());
    }
}

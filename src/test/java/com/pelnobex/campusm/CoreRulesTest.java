/*
 * Checks two parsing rules under Robolectric, with no state shared between the tests. The first is
 * how ServiceConnect.toValue turns a parsed XML reply into strings, maps and lists. The second is
 * how ActionBroker.parseUrlAction and parseUrlActionLegacy turn link strings into ActionInstance
 * objects, or into null.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.ActionBroker.ActionInstance;

import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/** The rules that the server calls and the app's links rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	/**
	 * Parses the text with dom4j and passes only the root element on, so the root's own name never
	 * shows up in the result.
	 */
	private static Object value(String xml) throws Exception {
		return ServiceConnect.toValue(DocumentHelper.parseText(xml).getRootElement());
	}

	@Test
	public void replyElementsBecomeTextsMapsAndLists() throws Exception {
		// The assertions expect these shapes. An element holding only text becomes its string.
		// Children with different names become map keys, and a lone child stays a map entry
		// (roleNames). Children that all share one name become a list (attrs gives ["1","2"]), and
		// a repeated name inside a mixed element becomes a list under that key. Attributes become
		// map entries, and an empty element becomes "".
		HashMap<?, ?> reply = (HashMap<?, ?>) value("<r><faultstring>Bad</faultstring>"
				+ "<returnStatus><type>E</type><desc>Not authorised</desc></returnStatus>"
				+ "<roleNames><roleName>student</roleName></roleNames>"
				+ "<attrs><a>1</a><a>2</a></attrs><mixed><x>1</x><y>2</y><y>3</y></mixed>"
				+ "<item code=\"C\" desc=\"D\"/><empty/></r>");
		assertEquals("Bad", reply.get("faultstring"));
		assertEquals("E", ((HashMap<?, ?>) reply.get("returnStatus")).get("type"));
		assertEquals("student", ((HashMap<?, ?>) reply.get("roleNames")).get("roleName"));
		assertEquals(Arrays.asList("1", "2"), reply.get("attrs"));
		assertEquals(Arrays.asList("2", "3"), ((HashMap<?, ?>) reply.get("mixed")).get("y"));
		assertEquals("D", ((HashMap<?, ?>) reply.get("item")).get("desc"));
		assertEquals("", reply.get("empty"));
	}

	@Test
	public void linksOfEachFormBecomeTheirActions() {
		// A null constructor argument is enough for the link parsing checked here.
		ActionBroker broker = new ActionBroker(null);
		// The two-argument form carries the clear-history flag into the instance. The one-argument
		// calls below do not set it.
		ActionInstance menu = broker.parseUrlAction("campusm://menu?menucode=NEWS", true);
		assertEquals(ActionBroker.ACTION_MENU, menu.type);
		assertEquals("NEWS", menu.args.getString("menucode"));
		assertEquals(true, menu.clearHistory);
		assertEquals("7", broker.parseUrlAction("campusm://pocketguide?pg_code=7").args.getString("pg_code"));
		ActionInstance position = broker.parseUrlAction("campusm://uniloc?posCode=P1&mapCode=M1");
		assertEquals(ActionBroker.ACTION_POSITION, position.type);
		assertEquals("P1", position.args.getString("posCode"));
		assertEquals("M1", position.args.getString("mapCode"));
		// The openURL: prefix is dropped and the full address is kept, query included. The
		// setUseWideViewPort query value is also copied into its own argument.
		ActionInstance page = broker.parseUrlAction("openURL:http://h/p?setUseWideViewPort=true");
		assertEquals(ActionBroker.ACTION_URL, page.type);
		assertEquals("http://h/p?setUseWideViewPort=true", page.args.getString("url"));
		assertEquals("true", page.args.getString(ActionBroker.SET_USE_WIDE_VIEW_PORT));
		assertEquals("https://h", broker.parseUrlAction("https://h").args.getString("url"));
		// The path form of a uniloc link is rejected by the current parser, and only the legacy
		// parser reads P2 as the posCode.
		assertNull(broker.parseUrlAction("campusm://uniloc/P2"));
		assertEquals("P2", broker.parseUrlActionLegacy("campusm://uniloc/P2").args.getString("posCode"));
		// A campusm host the parser does not know, and a scheme it does not handle, both give null
		// rather than an action.
		assertNull(broker.parseUrlAction("campusm://unknown?x=1"));
		assertNull(broker.parseUrlAction("mailto:a@b"));
	}
}

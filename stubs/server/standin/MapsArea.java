package standin;

import org.dom4j.Element;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.StandInServer.Request;

/**
 * STAND-IN server calls of the maps: the map, pin and position images (data/maps), and a
 * person's favourite positions, added and removed, kept with the person.
 */
public class MapsArea {
	private final StandInServer server;

	public MapsArea(StandInServer server) {
		this.server = server;
	}

	/** An image file of data/maps, named by the file parameter. */
	public byte[] mapImage(Request request) throws IOException {
		File file = new File(StandInServer.DATA_DIR, "maps/" + new File(request.query.getOrDefault("file", "")).getName());
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	public Element addFavourite(Request request) {
		Element person = server.person(request);
		if (person == null) {
			return StandInServer.status("E", "Not authorised");
		}
		if (favourite(person, request) == null) {
			Element favourite = person.addElement("favourite");
			for (String name : new String[] {"profileId", "posCode", "mapCode"}) {
				favourite.addAttribute(name, request.get(name));
			}
		}
		return reply("addFavouriteResponse", request);
	}

	public Element removeFavourite(Request request) {
		Element person = server.person(request);
		if (person == null) {
			return StandInServer.status("E", "Not authorised");
		}
		Element favourite = favourite(person, request);
		if (favourite != null) {
			person.remove(favourite);
		}
		return reply("removeFavouriteResponse", request);
	}

	private static Element favourite(Element person, Request request) {
		return (Element) person.selectSingleNode("favourite[@profileId=" + StandInServer.literal(request.get("profileId"))
				+ " and @posCode=" + StandInServer.literal(request.get("posCode")) + "]");
	}

	private static Element reply(String name, Request request) {
		Element reply = StandInServer.reply();
		reply.addElement(name).addElement("posCode").setText(request.get("posCode"));
		return reply;
	}
}

package standin;

import org.dom4j.Element;

import standin.StandInServer.Request;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * STAND-IN server calls of the login area: a person's login to a profile group with credentials
 * (through the group's gateway), and the organisations that the app can serve with their icons.
 */
public class LoginArea {
	private final StandInServer server;

	public LoginArea(StandInServer server) {
		this.server = server;
	}

	/**
	 * The person with the posted username and password: their attributes (mail, first_name,
	 * last_name) and roles. The call must carry the gateway's basic-auth user and password of a
	 * group's authAccess.
	 */
	public Element login(Request request) {
		if (server.find("//profileGroup/authAccess[@authUsername=" + StandInServer.literal(request.user)
				+ " and @authPassword=" + StandInServer.literal(request.password) + "]") == null) {
			return StandInServer.status("E", "Gateway authentication failed");
		}
		String password = request.get("password");
		if (password == null || password.isEmpty()) {
			return StandInServer.status("E", "password is empty");
		}
		Element person = server.find("/organisation/people/person[@username=" + StandInServer.literal(request.get("username")) + "]");
		if (person == null || !password.equals(person.attributeValue("password"))) {
			return StandInServer.status("E", "Not authorised");
		}
		Element reply = StandInServer.reply();
		Element response = reply.addElement("loginResponse");
		Element attrs = response.addElement("attrs");
		String[][] attributes = {{"mail", "email"}, {"first_name", "firstName"}, {"last_name", "surname"}};
		for (String[] attribute : attributes) {
			if (person.attributeValue(attribute[1]) != null) {
				Element item = attrs.addElement("attributeitem");
				item.addElement("attributeDisplayName").setText(attribute[0]);
				item.addElement("attributeValue").setText(person.attributeValue(attribute[1]));
			}
		}
		Element roleNames = response.addElement("roleNames");
		for (String role : person.attributeValue("roles", "").split(" ")) {
			if (!role.isEmpty()) {
				roleNames.addElement("roleName").setText(role);
			}
		}
		response.addElement("rolesLoadFailed").setText("false");
		return reply;
	}

	/** The organisations offered to the app of the master organisation whose code and password are posted. */
	public Element listAvailableOrganisationsService(Request request) {
		Element organisations = server.find("/organisation/organisations[@masterOrgCode=" + StandInServer.literal(request.get("orgCode"))
				+ " and @masterPassword=" + StandInServer.literal(request.get("password")) + "]");
		if (organisations == null) {
			return StandInServer.fault("Not authorised");
		}
		Element reply = StandInServer.reply();
		Element list = reply.addElement("listAvailableOrganisationsResponse").addElement("organisations");
		for (Element organisation : organisations.elements("organisation")) {
			Element copy = list.addElement("organisation");
			for (String name : Arrays.asList("orgCode", "appName", "orgMobilePassword", "dcUrl", "appIcon")) {
				if (organisation.attributeValue(name) != null) {
					copy.addAttribute(name, organisation.attributeValue(name));
				}
			}
		}
		return reply;
	}

	/** An organisation's icon (?orgCode=): a PNG of its colour. */
	public byte[] orgIcon(Request request) throws IOException {
		Element organisation = server.find("/organisation/organisations/organisation[@orgCode=" + StandInServer.literal(request.query.get("orgCode")) + "]");
		if (organisation == null) {
			return null;
		}
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.decode(organisation.attributeValue("colour")));
		graphics.fillRect(0, 0, 48, 48);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}

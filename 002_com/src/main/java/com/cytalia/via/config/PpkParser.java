/*
 * Parses the PPK XML into a ConnectionConfig holding only a controller list and a parse time.
 * parse2 builds a DOM, requires exactly one ppk_profile element, walks its element children and
 * hands each controllers element to parseControllers, which builds one PpkController per
 * controller element. validatePpkProfile then rejects a profile with no controllers element. Every
 * failure leaves parse2 as an InvalidConfigException; ConfigStorage.readPpk calls it and closes
 * the stream.
 */
package com.cytalia.via.config;

import com.cytalia.via.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class PpkParser {
    private static final String CONTROLLERS_TAG = "controllers";
    private static final String CONTROLLER_TAG = "controller";
    private static final String NAME_TAG = "name";
    private static final String PPK_ID_TAG = "ppk_id";
    private static final String PPK_VALUE_TAG = "ppk_val";
    private static final String PPK_PROFILE_TAG = "ppk_profile";

    private static void validatePpkProfile(ConnectionConfig profile) throws InvalidConfigException {
        // controllers is set only by parseControllers, so it stays null when no controllers tag
        // appeared, even if the profile had other tags.
        if(profile.controllers == null ){
            throw new InvalidConfigException("Invalid PPK file configured");
        }
    }

    private static String getNodeText(Node root) {
        // Reads just the first child; for <ppk_id>abc</ppk_id> that is the text node "abc", and
        // for <ppk_id/> there is none, so "" comes back.
        Node childNode = root.getFirstChild();
        return childNode != null
                ? childNode.getNodeValue()
                : "";
    }

    private static String getRequiredNodeText(Node root) throws InvalidConfigException {
        String value = getNodeText(root);
        // A null value also arrives when the first child is an element, whose node value is null,
        // so such a tag is rejected too.
        if (value == null || value.length() == 0) {
            throw new InvalidConfigException(String.format("'%s' tag has no value", root.getNodeName()));
        }
        return value;
    }

    private static String formatLogMessage(String message) {
        return "[VIA PPK parser] " + message;
    }

    /**
     * Parses the controllers elements of the config
     * @param profile the resulting ConnectionConfig object
     * @param controllers the Element object contains the data
     * @throws InvalidConfigException if something wrong is happened
     */
    private static void parseControllers(ConnectionConfig profile, Element controllers) throws InvalidConfigException {
        // getElementsByTagName finds controller elements at any depth below controllers, in
        // document order, matching the name exactly.
        NodeList controllersList = controllers.getElementsByTagName(CONTROLLER_TAG);
        int controllersCount = controllersList.getLength();
        // Replaces any list from an earlier controllers tag, so with two such tags only the last
        // one's controllers remain.
        profile.controllers = new ArrayList<PpkController>(controllersCount);
        for (int i = 0; i < controllersCount; ++i) {
            Node controller = controllersList.item(i);
            NodeList childNodes = controller.getChildNodes();
            int childrenCount = childNodes.getLength();
            PpkController newController = new PpkController();
            for (int j = 0; j < childrenCount; ++j) {
                Node controllerChild = childNodes.item(j);
                if (controllerChild instanceof Element) {
                    // note: compare single child with Element node
                    String controllerChildName = controllerChild.getNodeName();
                    // Child tags match ignoring case; a repeated tag overwrites the earlier value,
                    // and a missing one leaves its field null.
                    if (NAME_TAG.equalsIgnoreCase(controllerChildName)) {
                        newController.controllerName = getRequiredNodeText(controllerChild);
                    } else if (PPK_ID_TAG.equalsIgnoreCase(controllerChildName)) {
                        newController.ppkId = getRequiredNodeText(controllerChild);
                    } else if (PPK_VALUE_TAG.equalsIgnoreCase(controllerChildName)) {
                        newController.ppkValue = getRequiredNodeText(controllerChild);
                    } else {
                        Log.w("AcmeVia", formatLogMessage(String.format("Unknown controller tag '%s'", controllerChildName)));
                    }
                }
            }
            // Added even when every field is still null, such as for an empty controller element.
            profile.controllers.add(newController);
        }
    }

    /**
     * Parse the configuration xml
     * @param input The input stream that contains the data of the xml file
     * @return Connection config
     * @throws InvalidConfigException if the config is malformed
     */
    public static ConnectionConfig parse2(InputStream input) throws InvalidConfigException {
        ConnectionConfig settings = new ConnectionConfig();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed document where the parser allows it
            try {
                // If the first call throws, the second is skipped, since both share one catch.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // the parser does not support these features
            }
            DocumentBuilder parser = dbf.newDocumentBuilder();
            Document config = parser.parse(input);

            // Unlike the child tags below, ppk_profile is matched case-sensitively and at any
            // depth in the document.
            NodeList profiles = config.getElementsByTagName(PPK_PROFILE_TAG);

            if (profiles.getLength() == 0) {
                throw new InvalidConfigException("No profiles in the config");
            }

            if (profiles.getLength() != 1) {
                throw new InvalidConfigException("The config has to contain only one profile tag");
            }

            NodeList profileChildren = profiles.item(0).getChildNodes(); //get profile nodes
            int profileChildCount = profileChildren.getLength();  //count
            // Whitespace between tags counts as child nodes here, so a profile holding only
            // whitespace passes this check and fails later in validatePpkProfile.
            if (profileChildCount == 0) {
                throw new InvalidConfigException("No profile nodes in the config");
            }

            for (int j = 0; j < profileChildCount; ++j) {
                Node profileChild = profileChildren.item(j);
                if (profileChild instanceof Element) { // note: compare single child with Element node
                    String nodeName = profileChild.getNodeName();
                    if (CONTROLLERS_TAG.equalsIgnoreCase(nodeName)) {
                        parseControllers(settings, (Element) profileChild);
                    } else {
                        Log.w("AcmeVia", formatLogMessage(String.format("Unknown profile tag '%s'", nodeName)));
                    }
                }
            }

            settings.lastUpdated = Calendar.getInstance().getTime();
            validatePpkProfile(settings);
            return settings;
        } catch (InvalidConfigException ie) {
            throw ie;
        } catch (Exception e) {
            throw new InvalidConfigException(e);
        }
    }
}

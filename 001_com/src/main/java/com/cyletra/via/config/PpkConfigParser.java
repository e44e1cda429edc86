/*
 * Parses an XML stream into a PpkProfile. parseProfile builds a DOM with external entities and
 * external DTD loading switched off, requires exactly one ppk_profile element and walks its child
 * elements. A controllers element goes to parseControllers, which fills profile.controllers with
 * one PpkController per controller element. Unknown tags are logged as warnings and skipped. After
 * parsing, validateProfile rejects a profile whose controllers list was never created, and every
 * failure reaches the caller as ConfigParseException.
 */
package com.cyletra.via.config;

import com.cyletra.via.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PpkConfigParser
{
    /**
     * controllers stays null only when no controllers element was seen; an empty controllers
     * element still passes, with an empty list.
     */
    private static void validateProfile(PpkProfile profile) throws ConfigParseException
    {
        if (profile.controllers == null)
        {
            throw new ConfigParseException("Invalid PPK file configured");
        }
    }

    /**
     * Reads only the first child's value: an element with no children gives "", and one whose
     * first child is an element gives null.
     */
    private static String getNodeText(Node node)
    {
        Node firstChild = node.getFirstChild();
        return firstChild != null ? firstChild.getNodeValue() : "";
    }

    /**
     * Rejects both null and empty text, naming the tag in the message.
     */
    private static String getRequiredNodeText(Node node) throws ConfigParseException
    {
        String res = getNodeText(node);
        if (res == null || res.length() == 0)
        {
            throw new ConfigParseException(String.format("'%s' tag has no value", node.getNodeName()));
        }
        return res;
    }

    private static void parseControllers(PpkProfile profile, Element controllersNode) throws ConfigParseException {
        // getElementsByTagName matches controller elements at any depth below this node, not only
        // direct children.
        NodeList controllerNodes = controllersNode.getElementsByTagName("controller");
        int nodesCount = controllerNodes.getLength();

        // Assigns a fresh list on each call, so when several controllers elements appear, the last
        // one wins.
        profile.controllers = new ArrayList<PpkController>(nodesCount);

        for (int i = 0; i < nodesCount; i++) {
            NodeList controllerNodeList = controllerNodes.item(i).getChildNodes();
            int controllerNodesCount = controllerNodeList.getLength();

            PpkController controller = new PpkController();
            for (int k = 0; k < controllerNodesCount; k++) {
                Node node = controllerNodeList.item(k);
                if (node instanceof Element) {
                    String nodeName = node.getNodeName();
                    // Tag names match case-insensitively. A missing tag leaves its field null, and
                    // a repeated tag overwrites the earlier value.
                    if ("name".equalsIgnoreCase(nodeName)) {
                        controller.name = getRequiredNodeText(node);
                    } else if ("ppk_id".equalsIgnoreCase(nodeName)) {
                        controller.ppkId = getRequiredNodeText(node);
                    } else if ("ppk_val".equalsIgnoreCase(nodeName)) {
                        controller.ppkValue = getRequiredNodeText(node);
                    } else {
                        Log.w("ArubaVia", formatParserMessage(String.format("Unknown controller tag '%s'", nodeName)));
                    }
                }
            }

            profile.controllers.add(controller);
        }
    }

    @SneakyThrows
    public static PpkProfile parseProfile(InputStream input)
    {
        PpkProfile redirectProfile = new PpkProfile();
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Each disable is best effort: when the parser rejects a feature, a warning is logged
            // and parsing continues.
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            factory.setExpandEntityReferences(false);
            DocumentBuilder profileParser = factory.newDocumentBuilder();
            Document profileDoc = profileParser.parse(input);

            // Searches the whole document, so a ppk_profile nested anywhere counts toward the
            // exactly-one rule.
            NodeList rootNodes = profileDoc.getElementsByTagName("ppk_profile");
            if (rootNodes.getLength() == 0)
            {
                throw new ConfigParseException("No profiles in the config");
            }
            if (rootNodes.getLength() != 1)
            {
                throw new ConfigParseException("The config has to contain only one profile tag");
            }

            Node profileNode = rootNodes.item(0);
            NodeList nodes = profileNode.getChildNodes();
            int nodesCount = nodes.getLength();
            // Counts every child node, whitespace text included, so this fires only for a
            // ppk_profile with no content at all.
            if (nodesCount == 0)
            {
                throw new ConfigParseException("No profile nodes in the config");
            }

            for (int i = 0; i < nodesCount; i++)
            {
                Node node = nodes.item(i);
                if (node instanceof Element)
                {
                    String nodeName = node.getNodeName();
                    if ("controllers".equalsIgnoreCase(nodeName))
                    {
                        parseControllers(redirectProfile, (Element)node);
                    }
                    else
                    {
                        Log.w("ArubaVia", formatParserMessage(String.format("Unknown profile tag '%s'", nodeName)));
                    }
                }
            }

            redirectProfile.parsedAt = Calendar.getInstance().getTime();
        }
        catch (ConfigParseException e)
        {
            throw e;
        }
        catch (Exception ex)
        {
            // Any other failure, such as malformed XML or an IO error, is wrapped with the default
            // message and the original as cause.
            throw new ConfigParseException(ex);
        }

        // Called outside the try, so its exception reaches the caller directly.
        validateProfile(redirectProfile);

        return redirectProfile;
    }


    private static void disableFeature(DocumentBuilderFactory factory, String feature)
    {
        try
        {
            factory.setFeature(feature, false);
        }
        catch (ParserConfigurationException e)
        {
            Log.w("ArubaVia", formatParserMessage(String.format("Parser feature '%s' is not supported", feature)));
        }
    }

    private static String formatParserMessage(String message)
    {
        return "[VIA PPK parser] " + message;
    }
}

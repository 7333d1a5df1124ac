/*
 * Wraps one DOM element and reads configuration from it: its attributes, its direct child elements
 * by tag name, and its Param children looked up by their Name attribute. Each child lookup walks
 * the element's children again and wraps every match in a new Configuration, so lookups chain, as
 * in getChild(...).getAttribute(...). Readers that take a default return it when the attribute or
 * parameter is absent. Readers without a default throw a ConfigurationException that names the
 * element, and the int readers also throw when the text is not a number.
 */
package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of an XML configuration: its attributes, its child elements, and its parameters,
 * given as child elements &lt;Param Name="..." Value="..."/&gt;.
 */
public class Configuration {

    private static final String PARAM = "Param";
    private static final String PARAM_NAME = "Name";
    private static final String PARAM_VALUE = "Value";

    /**
     * The wrapped element is never replaced, and nothing read from it is cached, so every lookup
     * reads the live DOM.
     */
    private final Element element;

    public Configuration(Element element) {
        this.element = element;
    }

    public boolean hasChild(String name) {
        return !getChildrenByName(name).isEmpty();
    }

    /**
     * @return the first child element with this name
     * @throws ConfigurationException when there is none
     */
    public Configuration getChild(String name) throws ConfigurationException {
        List<Configuration> children = getChildrenByName(name);
        if (children.isEmpty()) {
            throw new ConfigurationException("Missing element " + name + " in " + element.getNodeName());
        }
        return children.get(0);
    }

    public List<Configuration> getChildrenByName(String name) {
        List<Configuration> result = new ArrayList<Configuration>();
        // Only direct children are visited, not deeper descendants, and the instanceof check skips
        // text and comment nodes. The result keeps document order, which is why getChild returns
        // the first match.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                result.add(new Configuration((Element) node));
            }
        }
        return result;
    }

    /**
     * @throws ConfigurationException when the attribute is missing
     */
    public String getAttribute(String name) throws ConfigurationException {
        String value = getAttribute(name, null);
        if (value == null) {
            throw new ConfigurationException("Missing attribute " + name + " in " + element.getNodeName());
        }
        return value;
    }

    public String getAttribute(String name, String defaultValue) {
        // hasAttribute is checked first because DOM getAttribute does not return null for a
        // missing attribute, so without the check the default would never be used.
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    public int getAttributeAsInt(String name, int defaultValue) throws ConfigurationException {
        return toInt(name, getAttribute(name, null), defaultValue);
    }

    public boolean getBooleanValue(String name, boolean defaultValue) {
        String value = getAttribute(name, null);
        // Boolean.parseBoolean reads anything other than "true" in any case as false, so "yes" or
        // "1" give false; only a missing attribute gives the default.
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public String getParameterValue(String name, String defaultValue) {
        // The first Param whose Name matches wins. If that Param has no Value attribute, the
        // result is defaultValue, and later Params with the same Name are not consulted.
        for (Configuration param : getChildrenByName(PARAM)) {
            if (name.equals(param.getAttribute(PARAM_NAME, null))) {
                return param.getAttribute(PARAM_VALUE, defaultValue);
            }
        }
        return defaultValue;
    }

    public int getParameterValueAsInt(String name, int defaultValue) throws ConfigurationException {
        return toInt(name, getParameterValue(name, null), defaultValue);
    }

    /**
     * Shared by both int readers. A null value means absent and gives the default. Whitespace is
     * trimmed, so " 42 " reads as 42, while "ten" throws a ConfigurationException with the
     * NumberFormatException as its cause.
     */
    private int toInt(String name, String value, int defaultValue) throws ConfigurationException {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Not a number: " + name + " = " + value + " in " + element.getNodeName(), e);
        }
    }
}

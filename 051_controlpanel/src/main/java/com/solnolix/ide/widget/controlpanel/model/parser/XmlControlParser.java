/*
 * Builds a control panel model from an XML file or classpath resource. parse loads the document
 * into the XmlParserParams, and parseGroups walks the children of the first groups element.
 * parseGroup reads each group's attributes and items, and parseItem turns each item element into a
 * ControlItem with a ControlType, default value, constraints, intercepters, validators and params.
 * The type comes from the item's type attribute, either through a public TypeParser-annotated
 * method registered by name in the constructor or by instantiating the named class. Every level
 * reads its element from the params node, so each caller sets that node before calling the next
 * level.
 */
package com.solnolix.ide.widget.controlpanel.model.parser;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.widget.controlpanel.intercepter.Intercepter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ide.widget.controlpanel.model.type.BooleanControlType;
import com.solnolix.ide.widget.controlpanel.model.type.CalendarControlType;
import com.solnolix.ide.widget.controlpanel.model.type.ControlType;
import com.solnolix.ide.widget.controlpanel.model.type.CustomControlType;
import com.solnolix.ide.widget.controlpanel.model.type.DateTimeControlType;
import com.solnolix.ide.widget.controlpanel.model.type.NumberControlType;
import com.solnolix.ide.widget.controlpanel.model.type.SelectControlType;
import com.solnolix.ide.widget.controlpanel.model.type.StringControlType;
import com.solnolix.ide.widget.controlpanel.validator.Validator;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.ui.common.ControlConstraints;
import com.solnolix.ui.common.DateTimeConstraints;
import com.solnolix.ui.common.ListConstraints;
import com.solnolix.ui.common.NumberConstraints;
import com.solnolix.ui.common.TextConstraints;
import com.solnolix.util.IndexArrayList;
import com.solnolix.util.IndexList;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.XmlUtils;
import com.solnolix.util.factory.ObjectFactory;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlControlParser implements ControlParser {

    /**
     * Element and attribute names read from the XML. Several share a value (key, value, class)
     * because they are looked up on different elements.
     */
    public static final String GROUPS = "groups";

    public static final String ITEMS = "items";

    public static final String GROUP_NAME = "name";

    public static final String GROUP_KEY = "key";

    public static final String GROUP_ICON_PATH = "icon";

    public static final String ITEM_TEXT = "text";

    public static final String ITEM_LABEL = "label";

    public static final String ITEM_BEHAVIOR = "behavior";

    public static final String ITEM_FILTER = "filter";

    public static final String ITEM_KEY = "key";

    public static final String ITEM_TYPE = "type";

    public static final String ITEM_ALLOW_NULL = "allownull";

    public static final String ITEM_PARAMS = "params";

    public static final String ITEM_PARAM_VALUE = "value";

    public static final String ITEM_PREF_X = "prefx";

    public static final String ITEM_PREF_Y = "prefy";

    public static final String ITEM_DEFAULT_VALUE = "default";

    public static final String ITEM_MIN_LENGTH = "minlength";

    public static final String ITEM_MAX_LENGTH = "maxlength";

    public static final String ITEM_MAX_VALUE = "maxvalue";

    public static final String ITEM_MIN_VALUE = "minvalue";

    public static final String ITEM_FORMAT = "format";

    public static final String ITEM_CONTROL_CLASS = "controlclass";

    public static final String ITEM_SELECT = "select";

    public static final String ITEM_SELECT_PROVIDER = "provider";

    public static final String ITEM_SELECT_VALUE = "value";

    public static final String ITEM_SELECT_KEY = "key";

    public static final String ITEM_SELECT_DESC = "description";

    public static final String ITEM_INTERCEPTERS = "intercepters";

    public static final String ITEM_INTERCEPTER = "class";

    public static final String ITEM_VALIDATORS= "validators";

    public static final String ITEM_VALIDATOR = "class";

    /**
     * Maps the name from a TypeParser annotation to the method that builds that ControlType. It is
     * filled once in the constructor and only read afterwards.
     */
    private final Map<String, Method> _methods = new HashMap<String, Method>();

    /**
     * Scans the public methods of the runtime class, so a subclass can add type parsers by
     * declaring annotated public methods. Method annotations are not inherited, so an override
     * that does not repeat the annotation is not registered. An annotated method failing
     * isTypeParserMethod is silently ignored. When two methods give the same name, the one
     * getMethods returns later wins, and getMethods has no defined order.
     */
    public XmlControlParser() {
        Method[] methods = getClass().getMethods();
        for (Method method : methods) {
            Annotation[] annotations = method.getDeclaredAnnotations();
            if (annotations != null) {
                for (Annotation annotation : annotations) {
                    if (annotation instanceof TypeParser
                            && isTypeParserMethod(method))
                        _methods.put(((TypeParser) annotation).name(), method);
                }
            }
        }
    }

    /**
     * Returns the boolean attribute, or defaultValue when XmlUtils yields null for it. parseItem
     * uses this to default allownull to true.
     */
    protected boolean getAttribute(XmlUtils xml, Node node, String name, boolean defaultValue) {
        Boolean value = xml.getBooleanAttribute(node, name);
        if (value != null) return value;

        return defaultValue;
    }

    /**
     * Same fallback for numbers, converted with intValue; for example, an absent prefx gives -1.
     */
    protected int getAttribute(XmlUtils xml, Node node, String name, int defaultValue) {
        Number value = xml.getNumberAttribute(node, name);
        if (value != null) return value.intValue();

        return defaultValue;
    }

    /**
     * Returns the value untouched when Utils.isNothing holds for it.
     */
    private String getDefaultValue(String value) {
        if (Utils.isNothing(value)) return value;

        // "a|b": the second part is used on Mac, the first elsewhere
        String[] values = value.split("\\|");

        // Without a pipe there is one part, so the text is used on every platform. With "a|b|c"
        // only the first two parts count, giving "b" on Mac and "a" elsewhere. split drops
        // trailing empty parts, so "a|" yields one part and "a|" is returned whole.
        if (values.length < 2) return value;

        return Utils.isMac() ? values[1] : values[0];
    }

    /**
     * A method qualifies when it takes exactly one parameter of ParserParams or a subclass and
     * returns a ControlType or subtype. parseItem invokes it with an XmlParserParams.
     */
    protected boolean isTypeParserMethod(Method method) {
        Class<?>[] paramsTypes = method.getParameterTypes();
        Class<?> retType = method.getReturnType();

        return paramsTypes != null && paramsTypes.length == 1
                && ParserParams.class.isAssignableFrom(paramsTypes[0])
                && retType != null
                && ControlType.class.isAssignableFrom(retType);
    }

    @Override
    public ControlModel parse(ParserParams parserParams) throws Exception {
        // The model is an instance of the params' model class from ObjectFactory, or else the
        // inner BaseManagerModel.
        ControlModel controlModel = null;

        if (parserParams.getModelClass() != null)
            controlModel = ObjectFactory.instance().get(parserParams.getModelClass().getName());
        else
            controlModel = new BaseManagerModel();

        // The params must be XmlParserParams; any other ParserParams subclass fails this cast with
        // a ClassCastException.
        XmlParserParams params = (XmlParserParams) parserParams;

        XmlUtils xml = null;

        // A name that exists on disk is read as a file. Otherwise the same name is looked up as a
        // classpath resource through this class's loader.
        File file = new File(params.getFileName());

        if (file != null && file.exists())
            xml = new XmlUtils(file);
        else {
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(params.getFileName());
            xml = new XmlUtils(inputStream);
        }

        // The document must be stored in the params before parseGroups, which reads it through
        // getXml.
        params.setXml(xml);

        controlModel.setControlGroups(parseGroups(parserParams));

        return controlModel;
    }

    @Override
    public ControlGroup parseGroup(ParserParams parserParams) throws Exception {
        // Reads the group element held in params.getNode(). The key is set only when present, so a
        // missing key leaves whatever the new group already has.
        XmlParserParams params = (XmlParserParams) parserParams;

        ControlGroup controlGroup = ObjectFactory.instance().get(parserParams.getGroupClass().getName());

        String key = params.getXml().getStringAttribute(params.getNode(), GROUP_KEY);
        if (!Utils.isNothing(key))
            controlGroup.setKey(key);

        controlGroup.setName(params.getXml().getStringAttribute(params.getNode(), GROUP_NAME));
        controlGroup.setIconPath(params.getXml().getStringAttribute(params.getNode(), GROUP_ICON_PATH));

        // parse group items

        Node itemsNode = params.getXml().getFirstNodeNamed(params.getNode(), ITEMS);
        // A group with no items element, or an empty one, is returned without items being set.
        if (itemsNode == null) return controlGroup;

        NodeList nodeList = itemsNode.getChildNodes();
        if (nodeList == null || nodeList.getLength() == 0) return controlGroup;

        // Items are parsed with a copy, so moving its node per item leaves the caller's params
        // still pointing at the group element.
        XmlParserParams itemParams = (XmlParserParams) params.copy();

        List<ControlItem> items = new ArrayList<ControlItem>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node itemNode = nodeList.item(i);

            // Whitespace and comments between elements are skipped; every other child, whatever
            // its name, is treated as an item.
            if (itemNode.getNodeType() == Node.TEXT_NODE
                    || itemNode.getNodeType() == Node.COMMENT_NODE)
                continue;

            itemParams.setNode(itemNode);
            ControlItem controlItem = parseItem(itemParams);

            // parseItem returns null for items with no type, items filtered out for this
            // deployment, or items whose type cannot be built; those are left out.
            if (controlItem != null)
                items.add(controlItem);
        }

        controlGroup.setControlItems(items);

        return controlGroup;
    }

    @Override
    public IndexList<ControlGroup> parseGroups(ParserParams parserParams) throws Exception {
        // Looks up the first groups element in the whole document, not below the current node.
        // Returns an empty list when that element is absent or has no children.
        XmlParserParams params = (XmlParserParams) parserParams;

        IndexList<ControlGroup> groups = new IndexArrayList<ControlGroup>();

        // parse groups

        Node groupsNode = params.getXml().getFirstNodeNamed(GROUPS);
        if (groupsNode == null) return groups;

        NodeList nodeList = groupsNode.getChildNodes();
        if (nodeList == null || nodeList.getLength() == 0) return groups;

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node groupNode = nodeList.item(i);

            if (groupNode.getNodeType() == Node.TEXT_NODE
                    || groupNode.getNodeType() == Node.COMMENT_NODE)
                continue;

            // Unlike parseGroup, this moves the node on the caller's own params, so after the loop
            // it points at the last group element.
            params.setNode(groupNode);
            ControlGroup group = parseGroup(parserParams);
            if (group != null)
                groups.add(group);
        }

        return groups;
    }

    @Override
    public ControlItem parseItem(ParserParams parserParams) throws Exception {
        XmlParserParams params = (XmlParserParams) parserParams;

        // The type attribute is required; without it the element yields no item.
        String type = params.getXml().getStringAttribute(params.getNode(), ITEM_TYPE);
        if (Utils.isNothing(type)) return null;

        ControlItem controlItem = ObjectFactory.instance().get(parserParams.getItemClass().getName());

        String key = params.getXml().getStringAttribute(params.getNode(), ITEM_KEY);
        if (!Utils.isNothing(key))
            controlItem.setKey(key);

        controlItem.setText(params.getXml().getStringAttribute(params.getNode(), ITEM_TEXT));
        controlItem.setLabel(params.getXml().getStringAttribute(params.getNode(), ITEM_LABEL));

        // behavior is set only when present and is converted with intValue.
        Number behavior = params.getXml().getNumberAttribute(params.getNode(), ITEM_BEHAVIOR);
        if (behavior != null) {
            controlItem.setBehavior(behavior.intValue());
        }

        // filter is a comma list of deployment types. For example, filter="dev,test" keeps the
        // item only when Utils.belongsTo finds SystemConfig's deployment type among those entries,
        // and returns null otherwise. The -1 limit keeps trailing empty entries, so "dev," yields
        // ["dev", ""].
        String ft = params.getXml().getStringAttribute(params.getNode(), ITEM_FILTER);
        if (!Utils.isNothing(ft)) {
            String[] filter = ft.split(",", -1);
            if (!Utils.belongsTo(filter, SystemConfig.instance()
                    .getDeploymentType()))
                return null;
        }

        // A name registered by a TypeParser method takes precedence; otherwise the type is treated
        // as a class name for ObjectFactory.
        Method method = _methods.get(type);

        ControlType<?, ?> controlType = null;
        if (method != null) {
            // Exceptions thrown inside a registered method are not caught here. They reach the
            // caller wrapped by Method.invoke in an InvocationTargetException.
            controlType = (ControlType<?, ?>) method.invoke(this, params);
        } else {
            // For a class-name type, any failure to create or configure it drops the item instead
            // of failing the whole parse. A created type that also implements ControlTypeParser
            // configures itself from the current item node, and its result replaces it and may be
            // null.
            try {
                controlType = (ControlType<?, ?>) ObjectFactory.instance().get(type);
                if (controlType instanceof ControlTypeParser)
                    controlType = ((ControlTypeParser) controlType).parse(parserParams, controlType);
            } catch (Exception ex) {
                return null;
            }
        }

        // A null type, such as the select parser returns with neither entries nor provider, drops
        // the item.
        if (controlType == null) return null;

        controlItem.setControlType(controlType);

        // The default text passes through getDefaultValue, so "a|b" is chosen per platform. It is
        // copied into the current value only when the type reports a non-null default after
        // setDefaultValue.
        String defaultValue =
                getDefaultValue(params.getXml().getStringAttribute(params.getNode(), ITEM_DEFAULT_VALUE));

        controlType.setDefaultValue(defaultValue);

        if (controlType.getDefaultValue() != null)
            controlType.getValue().setValue(controlType.getDefaultValue());

        // When the attributes are absent, allownull defaults to true, and prefx and prefy default
        // to -1.
        controlType.getControlConstraints().setNullAllowed(
                getAttribute(params.getXml(), params.getNode(), ITEM_ALLOW_NULL, true));

        controlType.setPrefX(getAttribute(params.getXml(), params.getNode(), ITEM_PREF_X, -1));
        controlType.setPrefY(getAttribute(params.getXml(), params.getNode(), ITEM_PREF_Y, -1));

        // Each intercepters child with a class attribute is instantiated by that name through
        // ObjectFactory.get(name, true); children without one are skipped. The item's list is
        // created only when the first intercepter is added, so an item without any keeps its
        // existing list.
        Node itemInterseptorsNode = params.getXml().getFirstNodeNamed(params.getNode(), ITEM_INTERCEPTERS);

        if (itemInterseptorsNode != null) {
            NodeList nodeList = itemInterseptorsNode.getChildNodes();

            if (nodeList != null && nodeList.getLength() > 0)
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node interNode = nodeList.item(i);

                    if (interNode.getNodeType() == Node.TEXT_NODE
                            || interNode.getNodeType() == Node.COMMENT_NODE
                            || interNode.getNodeName() == null) continue;

                    String intercepterClass = params.getXml().getStringAttribute(interNode, ITEM_INTERCEPTER);

                    if (Utils.isNothing(intercepterClass)) continue;

                    Intercepter intercepter = ObjectFactory.instance().get(intercepterClass, true);

                    List<Intercepter> intercepters = controlItem.getIntercepters();

                    if (intercepters == null) {
                        intercepters = new ArrayList<Intercepter>();
                        controlItem.setIntercepters(intercepters);
                    }

                    intercepters.add(intercepter);
                }
        }


        // Validators follow the same rules as intercepters, read from the validators element.
        Node itemValidatorsNode = params.getXml().getFirstNodeNamed(params.getNode(), ITEM_VALIDATORS);

        if (itemValidatorsNode != null) {
            NodeList nodeList = itemValidatorsNode.getChildNodes();

            if (nodeList != null && nodeList.getLength() > 0)
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node validNode = nodeList.item(i);

                    if (validNode.getNodeType() == Node.TEXT_NODE
                            || validNode.getNodeType() == Node.COMMENT_NODE
                            || validNode.getNodeName() == null) continue;

                    String validatorClass = params.getXml().getStringAttribute(validNode, ITEM_VALIDATOR);

                    if (Utils.isNothing(validatorClass)) continue;

                    Validator validator = ObjectFactory.instance().get(validatorClass, true);

                    List<Validator> validators = controlItem.getValidators();

                    if (validators == null) {
                        validators = new ArrayList<Validator>();
                        controlItem.setValidators(validators);
                    }

                    validators.add(validator);
                }
        }

        // Params come last, so an item with no params element returns here with everything above
        // already set.
        Node itemParamsNode = params.getXml().getFirstNodeNamed(params.getNode(), ITEM_PARAMS);
        if (itemParamsNode == null) return controlItem;

        NodeList nodeList = itemParamsNode.getChildNodes();
        if (nodeList == null || nodeList.getLength() == 0) return controlItem;

        // Each child's element name maps to its value attribute, which may be null. A repeated
        // name keeps the last value; for example, <params><rows value="5"/></params> gives
        // {rows=5}.
        Map<String, String> itemParams = new HashMap<String, String>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node paramNode = nodeList.item(i);

            if (paramNode.getNodeType() == Node.TEXT_NODE
                    || paramNode.getNodeType() == Node.COMMENT_NODE
                    || paramNode.getNodeName() == null)
                continue;

            String value = params.getXml().getStringAttribute(paramNode, ITEM_PARAM_VALUE);
            itemParams.put(paramNode.getNodeName(), value);
        }

        // The type's params are replaced only when at least one entry was read.
        if (itemParams.size() > 0)
            controlType.setParams(itemParams);

        return controlItem;
    }

    /**
     * Needs no attributes; all other settings are applied afterwards by parseItem.
     */
    @TypeParser(name = "boolean")
    public ControlType<Boolean, ControlConstraints> parserBooleanControlType(XmlParserParams params) {
        return new BooleanControlType();
    }

    /**
     * The format attribute is passed to the constraints exactly as getStringAttribute returns it.
     */
    @TypeParser(name = "calendar")
    public ControlType<Date, DateTimeConstraints> parserCelendarControlType(XmlParserParams params) {
        CalendarControlType controlType = new CalendarControlType();
        controlType.getControlConstraints().setFormat(
                params.getXml().getStringAttribute(params.getNode(), ITEM_FORMAT));

        return controlType;
    }

    /**
     * Only the controlclass name is recorded; the named class is not loaded here.
     */
    @TypeParser(name = "custom")
    public ControlType<String, TextConstraints> parserCustomStringControlType(XmlParserParams params) {
        CustomControlType controlType = new CustomControlType();

        controlType.setControlClassName(
                params.getXml().getStringAttribute(params.getNode(), ITEM_CONTROL_CLASS));

        return controlType;
    }

    /**
     * Same as calendar, but builds a DateTimeControlType.
     */
    @TypeParser(name = "datetime")
    public ControlType<Date, DateTimeConstraints> parserDateTimeControlType(XmlParserParams params) {
        DateTimeControlType controlType = new DateTimeControlType();

        controlType.getControlConstraints().setFormat(
                params.getXml().getStringAttribute(params.getNode(), ITEM_FORMAT));

        return controlType;
    }


    /**
     * Builds a list from the select element's children, each needing both a key and a description,
     * e.g. <o key="a" description="A"/>; children missing either are skipped. The provider
     * attribute is stored even when absent. Whenever no entry was collected and no provider is
     * named, the method returns null, which drops the item. With a provider and no entries, the
     * type is returned without a list.
     */
    @TypeParser(name = "select")
    public ControlType<String, ListConstraints> parserListControlType(XmlParserParams params) {
        SelectControlType controlType = new SelectControlType();

        String providerClass = params.getXml().getStringAttribute(params.getNode(), ITEM_SELECT_PROVIDER);
        controlType.getControlConstraints().setProviderClass(providerClass);

        Node listNode = params.getXml().getFirstNodeNamed(params.getNode(), ITEM_SELECT);
        if (listNode == null) return Utils.isNothing(providerClass) ? null : controlType;

        NodeList nodeList = listNode.getChildNodes();
        if (nodeList == null || nodeList.getLength() == 0) return Utils.isNothing(providerClass) ? null : controlType;

        List<KeyValue> list = new ArrayList<KeyValue>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node valueNode = nodeList.item(i);

            if (valueNode.getNodeType() == Node.TEXT_NODE
                    || valueNode.getNodeType() == Node.COMMENT_NODE)
                continue;

            String key = params.getXml().getStringAttribute(valueNode, ITEM_SELECT_KEY);
            if (key != null) {
                String desc = params.getXml().getStringAttribute(valueNode, ITEM_SELECT_DESC);

                if (desc != null)
                    list.add(new KeyValue(key, desc));

            }
        }

        if (list.size() == 0) return Utils.isNothing(providerClass) ? null : controlType;

        controlType.getControlConstraints().setList(list);

        return controlType;
    }

    /**
     * maxvalue and minvalue are passed through as Number objects, so an absent bound is whatever
     * getNumberAttribute returns rather than a default.
     */
    @TypeParser(name = "number")
    public ControlType<Number, NumberConstraints> parserNumberControlType(XmlParserParams params) {
        NumberControlType controlType = new NumberControlType();
        controlType.getControlConstraints().setFormat(
                params.getXml().getStringAttribute(params.getNode(), ITEM_FORMAT));

        controlType.getControlConstraints()
                .setMaxValue(params.getXml().getNumberAttribute(params.getNode(), ITEM_MAX_VALUE));
        controlType.getControlConstraints()
                .setMinValue(params.getXml().getNumberAttribute(params.getNode(), ITEM_MIN_VALUE));

        return controlType;
    }


    /**
     * An absent maxlength or minlength becomes -1 through getAttribute.
     */
    @TypeParser(name = "string")
    public ControlType<String, TextConstraints> parserStringControlType(XmlParserParams params) {
        StringControlType controlType = new StringControlType();

        controlType.getControlConstraints()
                .setMaxLength(getAttribute(params.getXml(), params.getNode(), ITEM_MAX_LENGTH, -1));
        controlType.getControlConstraints()
                .setMinLength(getAttribute(params.getXml(), params.getNode(), ITEM_MIN_LENGTH, -1));

        return controlType;
    }

    /**
     * Fallback model used by parse when no model class is given. It is an inner class, so each
     * instance is tied to a parser instance. The overrides only attach Getter and Setter
     * annotations named BASE_MANAGER_GROUPS, the same name passed to the ControlModel constructor,
     * to the inherited group list accessors.
     */
    public class BaseManagerModel extends ControlModel {

        public static final String BASE_MANAGER_GROUPS = "basegroups";

        public BaseManagerModel() {
            super(BASE_MANAGER_GROUPS);
        }

        @Override
        @Getter(name = BASE_MANAGER_GROUPS)
        public IndexList<ControlGroup> getControlGroups() {
            return super.getControlGroups();
        }

        @Override
        @Setter(name = BASE_MANAGER_GROUPS)
        public void setControlGroups(IndexList<ControlGroup> value) {
            super.setControlGroups(value);
        }
    }

}

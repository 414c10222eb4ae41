/*
 * Builds the settings panel model for a transformator from that transformator's XML description.
 * getControlModel wraps updateModel, which takes the transformator class from the model or else
 * the first one registered with the shared unit loader. It then creates the transformator through
 * ObjectFactory, parses its XML file and puts the first parsed control group into the model. The
 * _isUpdating flag lets callers see through isUpdating whether getControlModel is running.
 */
package com.solnolix.ide.plugin.transformator.model.provider;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.plugin.transformator.model.Transformator;
import com.solnolix.ide.plugin.transformator.model.TransformatorControlModel;
import com.solnolix.ide.plugin.transformator.model.TransformatorUnit;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlControlParser;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;
import com.solnolix.ide.widget.controlpanel.model.provider.ControlModelProvider;
import com.solnolix.ide.widget.controlpanel.resource.ControlPanelResource;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.util.List;

/**
 * Provides a control model based on the transformator information.<br>
 * <br>
 * This class parses the transformator's xml config file and returns the
 * resulted control model.
 * 
 */
public class TransformatorModelProvider
    implements ControlModelProvider<TransformatorControlModel, TransformatorData>
{
    private boolean _isUpdating = false;

    /**
     * Default Constructor.
     */
    public TransformatorModelProvider()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TransformatorControlModel getControlModel(TransformatorData data)
    {
        // The flag is set before building and cleared in finally, so isUpdating reports true only
        // during this call, even if updateModel throws; calling updateModel directly leaves the
        // flag false.
        _isUpdating = true;

        try
        {
            return (TransformatorControlModel) updateModel(
                new TransformatorControlModel(), data);

        }
        finally
        {
            _isUpdating = false;
        }
    }

    private String getTransformatorClassName()
    {
        final List<KeyValue> list = getTransformators();

        // The first entry's key is taken as the class name; a null or empty list gives null, which
        // makes updateModel stop.
        return list != null && list.size() > 0 ? (String) list.get(0).getKey()
            : null;
    }

    public List<KeyValue> getTransformators()
    {
        final UnitLoader unitLoader = SharedUnitLoader.instance();

        final TransformatorUnit unit = (TransformatorUnit) unitLoader
            .getUnit(Transformator.class);

        // Each entry's key is later used as a class name for ObjectFactory.
        return unit.getSelect();
    }

    public boolean isUpdating()
    {
        return _isUpdating;
    }

    /**
     * {@inheritDoc}
     */
    public ControlModel updateModel(ControlModel model,
        TransformatorData data)
    {
        if (data == null || data.getDriver() == null)
            return null;

        // The model must be a TransformatorControlModel, or this cast throws.
        final TransformatorControlModel transformatorControlModel = (TransformatorControlModel) model;

        String transformatorClassName = null;

        // A class name already stored in the model wins; otherwise the first registered one is
        // chosen and stored, so the next update reuses it.
        if (Utils.isNothing(transformatorControlModel
            .getTransformatorClassName()))
        {
            transformatorClassName = getTransformatorClassName();

            if (Utils.isNothing(transformatorClassName))
                return null;

            transformatorControlModel
                .setTransformatorClassName(transformatorClassName);
        }
        else
            transformatorClassName = transformatorControlModel
                .getTransformatorClassName();

        Transformator<?> transformator = (Transformator<?>) ObjectFactory
            .instance().get(transformatorClassName, true);

        // Without an XML file there is nothing to parse, so no model is built.
        if (Utils.isNothing(transformator.getXmlConfigFileName()))
            return null;

        final XmlControlParser parser = new XmlControlParser();
        final XmlParserParams params = new XmlParserParams(
            ((ExtensionModule) transformator).getXmlConfigFileName());

        try
        {
            // Only the first control group of the parsed model is used.
            final ControlModel controlModel = parser.parse(params);

            final ControlGroup controlGroup = controlModel
                .getControlGroups().get(0);

            final ControlGroup exControlGroup = model
                .getControlGroup(controlGroup.getKey());

            // A group with the same key is selected instead of being added again; for example,
            // with groups A and B present, a parsed B selects index 1, while a parsed C is
            // appended and index 2 is selected.
            if (exControlGroup != null)
                model.getControlGroups().setSelectedIndex(
                    model.getControlGroups()
                        .indexOf(exControlGroup));
            else
            {
                model.addControlGroup(controlGroup);
                model.getControlGroups().setSelectedIndex(
                    model.getControlGroups().size() - 1);
            }

            return model;
        }
        catch (Exception ex)
        {
            // Parse or model errors are logged with the control panel error text, and the method
            // then falls through to return null.
            DefaultExceptionHandler.instance().logException(3, getClass(),
                ControlPanelResource.ERROR_CREATING_CONTROL_PANEL.getValue(),
                ex);

        }

        return null;
    }
}
